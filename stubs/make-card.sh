#!/bin/sh
# Stand-in for the smart card (a device): makes a SoftHSM2 token in the folder it is given, with
# user PIN 12345678 and an RSA 2048 key and its self-signed certificate under one ID, then prints
# the two settings to export.
set -e
dir=$(mkdir -p "$1" && cd "$1" && pwd)
module=/usr/lib/softhsm/libsofthsm2.so
rm -rf "$dir/tokens" && mkdir "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label card --so-pin 87654321 --pin 12345678 >/dev/null
openssl req -x509 -newkey rsa:2048 -nodes -subj "/CN=Security card" -days 3650 \
	-keyout "$dir/key.pem" -outform DER -out "$dir/cert.der" 2>/dev/null
softhsm2-util --import "$dir/key.pem" --token card --label key --id 01 --pin 12345678 >/dev/null
pkcs11-tool --module $module --token-label card --login --pin 12345678 \
	--write-object "$dir/cert.der" --type cert --id 01 --label cert >/dev/null 2>&1
echo "export SOFTHSM2_CONF=$dir/softhsm2.conf"
echo "export SECURITY_PKCS11_MODULE=$module"
