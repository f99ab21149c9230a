#!/bin/sh
# Machine setup for the stand-ins (run as root; safe to run again): PulseAudio, without which the mod's
# PeerConnectionFactory() aborts the JVM, and the network namespace "mirage" that the relay stand-in runs in,
# at 10.255.0.2, reached from this side at 10.255.0.1 over a veth pair (WebRTC ignores loopback).
set -e
pulseaudio --check 2>/dev/null || pulseaudio -D --exit-idle-time=-1
if ! ip netns list | grep -qw mirage; then
    ip netns add mirage
fi
if ! ip link show mirage0 >/dev/null 2>&1; then
    ip link add mirage0 type veth peer name mirage1
    ip link set mirage1 netns mirage
    ip addr add 10.255.0.1/24 dev mirage0
    ip link set mirage0 up
    ip netns exec mirage sh -c 'ip addr add 10.255.0.2/24 dev mirage1; ip link set mirage1 up; ip link set lo up'
fi
