#!/usr/bin/env bash
# Gives this machine the private address 10.254.71.1 on a veth pair of its own, where the tests'
# and the console's stand-in Wi-Fi printer listens. Needs root; run once per boot.
set -euo pipefail
if ! ip -4 addr show dev tlvprn0 2> /dev/null | grep -q 10.254.71.1; then
  ip link add tlvprn0 type veth peer name tlvprn1
  ip addr add 10.254.71.1/30 dev tlvprn0
  ip link set tlvprn0 up
  ip link set tlvprn1 up
fi
