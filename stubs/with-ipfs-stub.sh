#!/usr/bin/env bash
# Starts the IPFS node stand-in (stubs/IpfsNodeStub.java) on 127.0.0.1:5001, waits until it
# answers, runs the given command, and stops the stand-in afterwards.
# Usage: bash stubs/with-ipfs-stub.sh mvn -B test
set -u
cd "$(dirname "$0")/.."
port=5001
java stubs/IpfsNodeStub.java "$port" ipfs-stub-data > target-ipfs-stub.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null; wait $stub 2>/dev/null' EXIT
for _ in $(seq 1 60); do
  (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
  sleep 0.5
done
"$@"
