# Stand-ins for the card reader and for the signer's smart card with its PKCS#11 library
# (bit4xpki.dll). The reader is pcscd with vsmartcard-vpcd, which lists "Virtual PCD 00 00" and
# "Virtual PCD 00 01"; the card is a SoftHSM2 token.
# Source it from the project's root: `. stubs/token.sh`. It starts pcscd and makes a new token in
# target/softhsm whose user PIN is 12345678 (the sample requests' pin "1234" followed by the
# public code "5678"), holding an RSA key and a self-signed certificate for
# nonRepudiation under one id, exports SOFTHSM2_CONF and links bit4xpki.dll here to SoftHSM.
pgrep -x pcscd > /dev/null || pcscd
PIN=12345678
TOKEN_DIR=$PWD/target/softhsm
rm -rf "$TOKEN_DIR" && mkdir -p "$TOKEN_DIR/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$TOKEN_DIR" > "$TOKEN_DIR/softhsm2.conf"
export SOFTHSM2_CONF=$TOKEN_DIR/softhsm2.conf
softhsm2-util --init-token --free --label "Firma" --so-pin 87654321 --pin "$PIN" > /dev/null
# SoftHSM gives a token the slot ID of its serial's last 8 hex digits, and the program opens slot
# 0: end the serial in 00000000.
python3 - "$TOKEN_DIR"/tokens/*/token.object <<'PY'
import re, sys
data = open(sys.argv[1], "rb").read()
serial = re.search(rb"[0-9a-f]{16}", data).group()
open(sys.argv[1], "wb").write(data.replace(serial, serial[:8] + b"00000000", 1))
PY
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Mario Rossi/O=Prova" \
	-addext "keyUsage=critical,nonRepudiation" \
	-keyout "$TOKEN_DIR/key.pem" -out "$TOKEN_DIR/cert.pem" 2> /dev/null
openssl pkcs8 -topk8 -nocrypt -in "$TOKEN_DIR/key.pem" -out "$TOKEN_DIR/key.p8"
openssl x509 -in "$TOKEN_DIR/cert.pem" -outform DER -out "$TOKEN_DIR/cert.der"
softhsm2-util --import "$TOKEN_DIR/key.p8" --token "Firma" --label "firma" --id 01 --pin "$PIN" > /dev/null
pkcs11-tool --module /usr/lib/softhsm/libsofthsm2.so --slot 0 --login --pin "$PIN" \
	--write-object "$TOKEN_DIR/cert.der" --type cert --id 01 --label "firma" > /dev/null
ln -sf /usr/lib/softhsm/libsofthsm2.so bit4xpki.dll
