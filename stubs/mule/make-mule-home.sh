#!/usr/bin/env bash
# Stand-in for a Mule Runtime 4 distribution, which cannot be had here: lays out a small Mule home of the given version
# holding what the upgrade tool reads (core jar, assembly descriptor jar, config files jar, conf files, lib/patches and
# a bin/mule that answers 'status'). Usage: make-mule-home.sh <mule-home> <version>
set -euo pipefail
home=$1
version=$2
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

mkdir -p "$home"/{lib/mule,lib/patches,bin,server-plugins,services,tools,conf} "$work/config/conf"

# conf: wrapper.conf changes with the version, log4j2.xml does not; the config files jar holds the originals
printf 'wrapper.java.additional.1=-Dmule.version=%s\n' "$version" > "$home/conf/wrapper.conf"
printf '<Configuration status="WARN">\n  <Loggers><Root level="INFO"/></Loggers>\n</Configuration>\n' > "$home/conf/log4j2.xml"
cp "$home/conf/wrapper.conf" "$home/conf/log4j2.xml" "$work/config/conf/"
jar --create --no-manifest --file "$home/lib/mule/mule-config-files-$version.jar" -C "$work/config" conf

printf 'mule-core %s\n' "$version" > "$work/core.txt"
jar --create --no-manifest --file "$home/lib/mule/mule-core-$version.jar" -C "$work" core.txt
printf 'scheduler service %s\n' "$version" > "$home/services/mule-service-scheduler-$version.jar"
printf 'agent plugin %s\n' "$version" > "$home/server-plugins/mule-agent-plugin-$version.jar"
printf 'Tools of the Mule Runtime.\n' > "$home/tools/README.txt"

# Mule counts as running while .mule/mule.pid names a live process
cat > "$home/bin/mule" <<'EOF'
#!/bin/sh
# Stand-in for the Mule Runtime launcher: answers 'status' only.
pid_file="$(dirname "$0")/../.mule/mule.pid"
if [ "$1" != status ]; then
  echo "Usage: mule status" >&2
  exit 1
elif [ -f "$pid_file" ] && kill -0 "$(cat "$pid_file")" 2>/dev/null; then
  echo "Mule Enterprise Edition is running ($(cat "$pid_file"))."
else
  echo "Mule Enterprise Edition is not running."
fi
EOF
chmod +x "$home/bin/mule"

# The assembly descriptor lists every file of the distribution but its own jar, with its true size and hash
(cd "$home" && find lib bin server-plugins services tools conf -type f | sort | while read -r file; do
  printf -- '- name: "mule-enterprise-standalone-%s/%s"\n  sizeInBytes: %s\n  sha256: "%s"\n' \
    "$version" "$file" "$(stat -c %s "$file")" "$(sha256sum "$file" | cut -d' ' -f1)"
done) > "$work/assembly-descriptor.yaml"
jar --create --no-manifest --file "$home/lib/mule/mule-assembly-content-descriptor-$version.jar" \
  -C "$work" assembly-descriptor.yaml
