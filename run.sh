#!/usr/bin/env bash
# Starts the game-server stand-in (stubs/GameServer.java) on this machine and the game in MicroEmulator, 240x320.
# The client finds the server through the MIDlet property Server-Address, written into target/game.jad here.
# UPDATES=<folder> hands the stand-in newer tables and resources; ARENA=<bonus> holds every duel in the arena.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${PORT:-7777}"
mvn -B -q test-compile dependency:build-classpath -DincludeArtifactIds=microemulator -Dmdep.outputFile=target/emulator.cp
java -cp target/test-classes:target/classes GameServer "$PORT" ${UPDATES:+"$UPDATES"} &
SERVER=$!
trap 'kill $SERVER' EXIT
cat > target/game.jad <<JAD
MIDlet-1: Game,,GameMIDlet
MIDlet-Name: Game
MIDlet-Vendor: Game
MIDlet-Version: 1.0
MicroEdition-Configuration: CLDC-1.1
MicroEdition-Profile: MIDP-2.0
Server-Address: socket://localhost:$PORT
JAD
java -cp "$(cat target/emulator.cp):target/classes" org.microemu.app.Main --resizableDevice 240 320 GameMIDlet --propertiesjad target/game.jad --quit
