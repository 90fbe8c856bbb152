#!/usr/bin/env bash
# Installs what the build needs on a Debian machine (run as root): aapt and the framework resources
# it links against, and the device stand-in /system/bin/cat (stubs/cat) that reports the CPU speed.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
mkdir -p /system/bin
ln -sf "$PWD/stubs/cat" /system/bin/cat
