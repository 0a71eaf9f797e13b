#!/bin/sh
# Debian's aapt v1 and the API-29 framework-res.apk that the Maven build needs (same on amd64 and arm64).
set -e
if command -v aapt >/dev/null 2>&1 && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
  exit 0
fi
export DEBIAN_FRONTEND=noninteractive
apt-get update
apt-get install -y --no-install-recommends aapt android-framework-res
