#!/usr/bin/env python3
"""Stand-in for the computer-side Dani agent (test and demo use only).

The real agent is a host program on the user's PC that runs their AI tasks; it is not part of
this repository and is not rebuilt here. This file is a small replacement that speaks the app's
protocol so the app can pair with it and every job can run on one machine:

    python3 stubs/dani_standin.py PORT [--token T] [--key B64] [--name NAME]

It listens on 127.0.0.1:PORT only and prints what to pair with (url=, token=, e2ee_key=, pc_id=,
and a qr= line holding the same fields as one JSON object), then "ready". Standard library only.

What it does:
- HTTP + the WebSocket /api/dani/ws on the same port. Requests need the pairing token in
  X-Dani-Token (or X-Tjmas-Token), except /api/patch, /api/account/*, /api/auth/*,
  /api/billing/*, /api/feedback and /download/*.
- Conversations and messages live in memory. A user message gets a reply derived from its text and
  marked as coming from this stand-in, shortly after (so polling and the live link pick it up).
- Uploads (images, files, video) are accepted and their bytes counted, within the tier's limit.
- /api/billing/verify always refuses. The account tier is "free" unless a test sets another with
  POST /__test/tier {"tier": ...}.
- WebSocket: 101 upgrade, {"type":"ping"} -> {"type":"pong"}, a ping frame every 25 s (the app
  drops a link silent for 65 s), unmasked unfragmented frames. When the app's handshake says
  X-Dani-E2EE and a key is set, text events go out as the AES-GCM envelope
  {"e2ee":"aes-256-gcm-v1","iv":..,"ct":..}. Events sent: hello, message, state, voice_state.
  Binary frames from the app (16-bit PCM) are counted; after 0.8 s without audio the stand-in
  answers as it does a typed message.
- Test-only: GET /__test/state (what was received), POST /__test/tier, POST /__test/push
  {"event": {...}} or {"binary_b64": ..} to every live socket, POST /__test/google_ticket
  {"email"} -> {"ticket"} for the sign-in exchange, POST /__test/app_version {"version"} (the
  app version /api/ping offers, 1.0.41 by default), POST /__test/patch {"patch": {...}} (what
  /api/patch answers), POST /__test/media_message {role, text, cid, images, video, thumb, file}
  adds a message with media (served by GET /api/dani/image|video|file).

Endpoints (JSON bodies; "state" = {ok, seq, same, sessions_seq, active_cid, cid, messages,
recent_tts_ids, running, state} for one conversation):
  GET  /api/ping                      ok, cysarel_version, pc_id, pc_name, google_client_id
  GET  /api/dani/conversations?limit  conversations[], pinned_cids, sessions_seq, active_cid, ...
  POST /api/dani/conversations/pin    {pinned_cids, cid, pinned} -> pinned_cids
  POST /api/dani/message              {text, cid ("new" starts one), reply_to_*} -> state
  POST /api/dani/edit_message         {msg_id, text, redispatch, cid} -> state
  GET  /api/dani/poll?after&wait&cid  long poll -> state (same: nothing after `after`); cid "new"
                                      answers empty until a turn creates the conversation, then
                                      that one with promoted_from_new. The polled cid is where a
                                      voice turn goes.
  POST /api/dani/cancel               {scope, cid, reason} -> state
  POST /api/dani/command              {command: wake|sleep|stop, play_on_pc} -> state
  GET|POST /api/dani/settings         {action: set_settings, ...} -> settings
  POST /api/dani/share_link           {text, source, session_id}
  GET  /api/dani/tts?id               audio/wav
  GET  /api/dani/image|video|file?id  the bytes of a message's image, video or file
  POST /api/dani/upload_images|upload_file|upload_video   multipart: "meta" JSON + image/file/
                                      thumb/video parts -> state + image_ids/file_id/video_id
  POST /api/dani/video/abort          {session_id}
  POST /api/mobile/tts_state          {playing, tts_id}
  GET  /api/devices; POST /api/devices/register {device_id, device_locked?}; /api/devices/remove
  POST /api/account/register|login|logout|sync|remove_pc; /api/auth/google/exchange {ticket}
  GET  /api/auth/google/start?redirect_uri   302 to redirect_uri?ticket= (signs in user@example.test)
  POST /api/billing/verify            always refused
  GET  /api/patch; POST /api/feedback; GET /download/acme (404: no app build here)
"""
import base64
import hashlib
import json
import os
import secrets
import socket
import struct
import sys
import threading
import time
import uuid
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

VERSION = "1.0.41"
WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
PUBLIC_PREFIXES = ("/api/patch", "/api/account/", "/api/auth/", "/api/billing/", "/api/feedback",
                   "/download/", "/__test/")
MIB = 1024 * 1024
# Per-tier limits, as the app's own defaults (PairingStore): -1 means none.
TIERS = {
    "free": {"max_pcs": 1, "file_max_mb": 5, "video_max_mb": 5, "live_dubbing_enabled": False},
    "pro": {"max_pcs": 2, "file_max_mb": 20, "video_max_mb": 20, "live_dubbing_enabled": True},
    "premium": {"max_pcs": 5, "file_max_mb": -1, "video_max_mb": -1, "live_dubbing_enabled": True},
}


# ── AES-GCM (the app's E2EE envelope); the standard library has no AES ──────────────────────

def _make_sbox():
    sbox, p, q = [0] * 256, 1, 1
    while True:
        p = (p ^ (p << 1) ^ (0x1B if p & 0x80 else 0)) & 0xFF
        for s in (1, 2, 4):
            q ^= q << s
        q &= 0xFF
        if q & 0x80:
            q ^= 0x09
        rot = lambda v, n: ((v << n) | (v >> (8 - n))) & 0xFF
        sbox[p] = q ^ rot(q, 1) ^ rot(q, 2) ^ rot(q, 3) ^ rot(q, 4) ^ 0x63
        if p == 1:
            break
    sbox[0] = 0x63
    return sbox


SBOX = _make_sbox()


def _xtime(b):
    return ((b << 1) ^ 0x1B) & 0xFF if b & 0x80 else b << 1


def _expand_key(key):
    nk = len(key) // 4
    rounds = nk + 6
    words = [list(key[4 * i:4 * i + 4]) for i in range(nk)]
    rcon = 1
    for i in range(nk, 4 * (rounds + 1)):
        t = list(words[i - 1])
        if i % nk == 0:
            t = [SBOX[b] for b in t[1:] + t[:1]]
            t[0] ^= rcon
            rcon = _xtime(rcon)
        elif nk > 6 and i % nk == 4:
            t = [SBOX[b] for b in t]
        words.append([a ^ b for a, b in zip(words[i - nk], t)])
    return [sum(words[4 * r:4 * r + 4], []) for r in range(rounds + 1)]


def _encrypt_block(round_keys, block):
    s = [a ^ b for a, b in zip(block, round_keys[0])]
    last = len(round_keys) - 1
    for r in range(1, last + 1):
        s = [SBOX[b] for b in s]
        # ShiftRows on the column-major state: byte (row, col) sits at 4 * col + row.
        s = [s[(4 * ((i // 4 + i % 4) % 4)) + i % 4] for i in range(16)]
        if r != last:
            mixed = []
            for c in range(4):
                a = s[4 * c:4 * c + 4]
                t = a[0] ^ a[1] ^ a[2] ^ a[3]
                mixed += [a[j] ^ t ^ _xtime(a[j] ^ a[(j + 1) % 4]) for j in range(4)]
            s = mixed
        s = [a ^ b for a, b in zip(s, round_keys[r])]
    return bytes(s)


def _gf_mul(x, y):
    z, v = 0, y
    for i in range(127, -1, -1):
        if (x >> i) & 1:
            z ^= v
        v = (v >> 1) ^ (0xE1 << 120) if v & 1 else v >> 1
    return z


def aes_gcm_encrypt(key, iv, plain):
    """AES/GCM/NoPadding with a 12-byte IV, 128-bit tag and no AAD: returns ciphertext || tag."""
    rk = _expand_key(key)
    h = int.from_bytes(_encrypt_block(rk, bytes(16)), "big")
    j0 = iv + b"\x00\x00\x00\x01"
    out = bytearray()
    for n in range(0, len(plain), 16):
        counter = iv + struct.pack(">I", 2 + n // 16)
        stream = _encrypt_block(rk, counter)
        out += bytes(a ^ b for a, b in zip(plain[n:n + 16], stream))
    tag = 0
    padded = bytes(out) + bytes(-len(out) % 16)
    for n in range(0, len(padded), 16):
        tag = _gf_mul(tag ^ int.from_bytes(padded[n:n + 16], "big"), h)
    tag = _gf_mul(tag ^ (len(out) * 8), h)
    tag ^= int.from_bytes(_encrypt_block(rk, j0), "big")
    return bytes(out) + tag.to_bytes(16, "big")


def e2ee_envelope(event, key_b64):
    key = base64.b64decode(key_b64)
    iv = os.urandom(12)
    ct = aes_gcm_encrypt(key, iv, json.dumps(event).encode("utf-8"))
    return {"e2ee": "aes-256-gcm-v1", "iv": base64.b64encode(iv).decode(),
            "ct": base64.b64encode(ct).decode()}


# ── State ─────────────────────────────────────────────────────────────────────────────────

class Agent:
    def __init__(self, token, key, name):
        self.token, self.key, self.name = token, key, name
        self.pc_id = "standin-" + hashlib.sha1(token.encode()).hexdigest()[:8]
        self.lock = threading.Condition()
        self.seq = 0
        self.sessions_seq = 1
        self.tier = "free"
        self.convs = {}          # cid -> conversation dict (with "messages")
        self.order = []          # cids, newest first
        self.pinned = []
        self.active_cid = ""
        self.promoted = ""       # the conversation a turn in "new" created, until the app polls it
        self.next_msg_id = 1
        self.next_tts_id = 1
        self.settings = {"dani_brain_source": "agent", "dani_api_provider": "gemini",
                         "dani_api_model": "", "dani_api_key_set": False}
        self.accounts = {}       # email -> {password, display_name}
        self.sessions = {}       # session token -> email
        self.tickets = {}        # google ticket -> email
        self.devices = {}        # device_id -> row
        self.device_locked = False
        self.app_version = VERSION
        self.patch = {"ok": True, "patch_seq": 0}
        self.pending = {}        # cid -> Timer of a reply not yet sent
        self.sockets = []        # live WebSocket peers
        self.media = {}          # image/video/file id -> (mime, bytes)
        self.log = {"shared_links": [], "uploads": [], "upload_bytes": 0, "aborts": [],
                    "feedback": [], "tts_states": [], "commands": [], "cancels": [],
                    "settings_posts": [], "ws_connects": [], "ws_text": [], "audio_bytes": 0}

    # Called with self.lock held.
    def bump(self, sessions=False):
        self.seq += 1
        if sessions:
            self.sessions_seq += 1
        self.lock.notify_all()

    def tier_info(self):
        info = dict(TIERS[self.tier], tier=self.tier)
        for k in ("file", "video"):
            mb = info[k + "_max_mb"]
            info[k + "_limit_bytes"] = mb * MIB if mb > 0 else -1
        return info

    def conversation(self, cid, title_from=""):
        cid = (cid or "").strip()
        if cid in ("", "new", "*") or cid not in self.convs:
            if cid in ("", "new", "*"):
                if cid == "new":
                    cid = self.promoted = "c" + uuid.uuid4().hex[:10]
                else:
                    cid = "c" + uuid.uuid4().hex[:10]
            title = " ".join(title_from.split()[:6]) or "New conversation"
            self.convs[cid] = {"cid": cid, "title": title, "preview": "", "workspace": "stand-in",
                               "updated_ts": time.time(), "step_count": 0, "running": False,
                               "task_text": "", "subagent_count": 0, "unread_count": 0,
                               "messages": []}
            self.order.insert(0, cid)
            self.bump(sessions=True)
        return self.convs[cid]

    def add_message(self, conv, role, text, **extra):
        msg = {"id": self.next_msg_id, "ts": time.time(), "role": role,
               "source": "stand-in" if role == "dani" else "mobile", "text": text,
               "cid": conv["cid"], "tts_id": 0}
        msg.update(extra)
        self.next_msg_id += 1
        if role == "dani":
            msg["tts_id"] = self.next_tts_id
            msg["agent_name"] = "Dani (stand-in)"
            self.next_tts_id += 1
            if conv["cid"] != self.active_cid:
                conv["unread_count"] += 1
        conv["messages"].append(msg)
        conv["preview"] = text[:80]
        conv["updated_ts"] = msg["ts"]
        conv["step_count"] += 1
        self.order.remove(conv["cid"])
        self.order.insert(0, conv["cid"])
        self.bump(sessions=True)
        return msg

    def state(self, cid, after=0):
        # "new" has nothing until a turn creates it; then it answers for the created one, marked
        # promoted_from_new, so the app takes that id.
        if cid == "new":
            if self.promoted:
                return dict(self.state(self.promoted, after), promoted_from_new=True)
            return {"ok": True, "seq": self.seq, "same": after > 0 and after == self.seq,
                    "sessions_seq": self.sessions_seq, "active_cid": "new", "cid": "new",
                    "messages": [], "recent_tts_ids": [], "running": False, "state": "idle"}
        if cid in ("", "*"):
            cid = self.active_cid
        conv = self.convs.get(cid)
        msgs = conv["messages"][-60:] if conv else []
        tts = [m["tts_id"] for m in msgs if m["role"] == "dani"][-5:]
        return {"ok": True, "seq": self.seq, "same": after > 0 and after == self.seq,
                "sessions_seq": self.sessions_seq, "active_cid": cid,
                "cid": cid, "messages": msgs, "recent_tts_ids": tts,
                "running": bool(conv and conv["running"]),
                "state": "thinking" if conv and conv["running"] else "idle"}

    def row(self, conv):
        r = {k: v for k, v in conv.items() if k != "messages"}
        r["pinned"] = conv["cid"] in self.pinned
        r["is_active"] = conv["cid"] == self.active_cid
        return r

    def reply_later(self, conv, text, delay=0.4):
        """Sends the reply [text] after delay, as the agent would once its task is done."""
        conv["running"] = True
        self.bump()

        def send():
            with self.lock:
                if self.pending.get(conv["cid"]) is not timer:
                    return
                del self.pending[conv["cid"]]
                conv["running"] = False
                msg = self.add_message(conv, "dani", text)
                event = {"type": "message", "cid": conv["cid"], "seq": self.seq, "message": msg}
            self.broadcast(event)
            self.broadcast({"type": "state", "cid": conv["cid"], "seq": self.seq, "running": False})

        timer = threading.Timer(delay, send)
        timer.daemon = True
        self.pending[conv["cid"]] = timer
        timer.start()

    def broadcast(self, event=None, binary=None):
        for peer in list(self.sockets):
            if event is not None:
                peer.send_event(event)
            else:
                peer.send_frame(0x2, binary)

    def account_fields(self, email):
        acc = self.accounts.get(email)
        if not acc:
            return None
        token = next((t for t, e in self.sessions.items() if e == email), None)
        if token is None:
            token = secrets.token_hex(16)
            self.sessions[token] = email
        return {"email": email, "display_name": acc["display_name"], "session_token": token}

    def remote_settings(self, email=None):
        out = {"ok": True, "tier": self.tier, "tier_info": self.tier_info(),
               "device_locked": self.device_locked, "pc_id": self.pc_id,
               "linked_pcs": [{"pc_id": self.pc_id, "name": self.name}]}
        out.update({k: v for k, v in self.tier_info().items() if k != "tier"})
        if email:
            out["account"] = self.account_fields(email)
        return out


def echo(user_text):
    """The stand-in's answer to a user message: derived from it, and saying where it comes from."""
    words = len(user_text.split())
    return "[Dani stand-in] You said: \u201c%s\u201d (%d word%s)." % (
        user_text.strip(), words, "" if words == 1 else "s")


# ── WebSocket peer ────────────────────────────────────────────────────────────────────────

class Peer:
    def __init__(self, agent, sock, encrypt):
        self.agent, self.sock, self.encrypt = agent, sock, encrypt
        self.send_lock = threading.Lock()
        self.open = True
        self.audio = 0
        self.last_audio = 0.0

    def send_frame(self, opcode, payload):
        # Server frames: FIN set, never masked, never fragmented.
        n = len(payload)
        head = bytes([0x80 | opcode])
        if n < 126:
            head += bytes([n])
        elif n <= 0xFFFF:
            head += bytes([126]) + struct.pack(">H", n)
        else:
            head += bytes([127]) + struct.pack(">Q", n)
        try:
            with self.send_lock:
                self.sock.sendall(head + payload)
        except OSError:
            self.open = False

    def send_event(self, event):
        if self.encrypt:
            event = e2ee_envelope(event, self.agent.key)
        self.send_frame(0x1, json.dumps(event).encode("utf-8"))

    def heartbeat(self):
        while self.open:
            time.sleep(25)
            if self.open:
                self.send_frame(0x9, b"hb")

    def voice_watch(self):
        """After 0.8 s without audio, the utterance is over: think, then answer."""
        while self.open:
            time.sleep(0.2)
            if self.audio and time.time() - self.last_audio > 0.8:
                heard, self.audio = self.audio, 0
                self.send_event({"type": "voice_state", "state": "thinking"})
                ms = heard // 32  # 16 kHz, 16-bit mono
                with self.agent.lock:
                    conv = self.agent.conversation(self.agent.active_cid, "Voice")
                    self.agent.active_cid = conv["cid"]
                    self.agent.add_message(conv, "user", "(voice, %d ms)" % ms)
                    self.agent.reply_later(conv, "[Dani stand-in] Heard %d ms of your voice." % ms, delay=0.2)

    def read_exact(self, n):
        buf = b""
        while len(buf) < n:
            chunk = self.sock.recv(n - len(buf))
            if not chunk:
                raise EOFError
            buf += chunk
        return buf

    def run(self):
        threading.Thread(target=self.heartbeat, daemon=True).start()
        threading.Thread(target=self.voice_watch, daemon=True).start()
        self.send_event({"type": "hello", "pc_id": self.agent.pc_id, "pc_name": self.agent.name,
                         "e2ee": self.encrypt})
        message, message_op = b"", 0
        try:
            while self.open:
                b0, b1 = self.read_exact(2)
                op, n = b0 & 0x0F, b1 & 0x7F
                if n == 126:
                    n = struct.unpack(">H", self.read_exact(2))[0]
                elif n == 127:
                    n = struct.unpack(">Q", self.read_exact(8))[0]
                mask = self.read_exact(4) if b1 & 0x80 else None
                data = self.read_exact(n)
                if mask:
                    data = bytes(c ^ mask[i % 4] for i, c in enumerate(data))
                if op == 0x8:
                    self.send_frame(0x8, b"")
                    break
                if op == 0x9:
                    self.send_frame(0xA, data)
                    continue
                if op == 0xA:
                    continue
                # Fragments (opcode 0) are joined until FIN.
                if op in (0x1, 0x2):
                    message, message_op = data, op
                else:
                    message += data
                if not b0 & 0x80:
                    continue
                self.on_message(message_op, message)
        except (EOFError, OSError):
            pass
        self.open = False
        with self.agent.lock:
            if self in self.agent.sockets:
                self.agent.sockets.remove(self)

    def on_message(self, op, data):
        if op == 0x2:
            if not self.audio:
                self.send_event({"type": "voice_state", "state": "listening"})
            self.audio += len(data)
            self.last_audio = time.time()
            with self.agent.lock:
                self.agent.log["audio_bytes"] += len(data)
            return
        try:
            event = json.loads(data.decode("utf-8"))
        except ValueError:
            return
        if event.get("type") == "ping":
            self.send_event({"type": "pong"})
            return
        with self.agent.lock:
            self.agent.log["ws_text"].append(event)


# ── HTTP ──────────────────────────────────────────────────────────────────────────────────

def wav_tone(ms=400, rate=16000):
    """A short 440 Hz tone as 16-bit mono WAV (44-byte header), the form the app plays."""
    import math
    n = rate * ms // 1000
    pcm = b"".join(struct.pack("<h", int(6000 * math.sin(2 * math.pi * 440 * i / rate)))
                   for i in range(n))
    return (b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " +
            struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16) +
            b"data" + struct.pack("<I", len(pcm)) + pcm)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    agent = None  # set in main

    def log_message(self, fmt, *args):
        pass

    def reply(self, obj, code=200, ctype="application/json", body=None):
        data = body if body is not None else json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        token = self.headers.get("X-Dani-Token") or self.headers.get("X-Tjmas-Token") or ""
        return token == self.agent.token

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def json_body(self):
        try:
            obj = json.loads(self.body().decode("utf-8") or "{}")
            return obj if isinstance(obj, dict) else {}
        except ValueError:
            return {}

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlsplit(self.path)
        path, q = url.path, {k: v[-1] for k, v in parse_qs(url.query).items()}
        if path == "/api/dani/ws" and self.headers.get("Upgrade", "").lower() == "websocket":
            return self.websocket()
        if not path.startswith(PUBLIC_PREFIXES) and not self.authorized():
            self.body()
            return self.reply({"ok": False, "error": "unauthorized", "auth_error": True}, 401)
        name = method.lower() + path.replace("/", "_").replace("-", "_").replace(".", "_")
        fn = getattr(self, name, None)
        if fn is None:
            self.body()
            return self.reply({"ok": False, "error": "unknown_endpoint"}, 404)
        out = fn(q)
        if isinstance(out, tuple):
            self.reply(*out)
        elif out is not None:
            self.reply(out)

    # WebSocket upgrade; the socket then belongs to the Peer until it closes.
    def websocket(self):
        if not self.authorized():
            return self.reply({"ok": False, "error": "unauthorized"}, 401)
        accept = base64.b64encode(hashlib.sha1(
            (self.headers.get("Sec-WebSocket-Key", "") + WS_GUID).encode()).digest()).decode()
        self.send_response(101, "Switching Protocols")
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        self.wfile.flush()
        encrypt = bool(self.agent.key) and self.headers.get("X-Dani-E2EE") == "aes-256-gcm-v1"
        peer = Peer(self.agent, self.connection, encrypt)
        a = self.agent
        with a.lock:
            a.sockets.append(peer)
            dev_id = self.headers.get("X-Dani-Device-Id", "")
            a.log["ws_connects"].append({"device_id": dev_id, "e2ee": encrypt,
                                         "device_name": self.headers.get("X-Dani-Device-Name", "")})
            if dev_id:
                a.devices.setdefault(dev_id, {"device_id": dev_id, "platform": "android",
                                              "device_name": self.headers.get("X-Dani-Device-Name", "")})
        self.connection.settimeout(None)
        peer.run()
        self.close_connection = True

    # ── pairing, account, devices ──
    def get_api_ping(self, q):
        v = self.agent.app_version
        return {"ok": True, "cysarel_version": v, "version": v, "pc_id": self.agent.pc_id,
                "pc_name": self.agent.name, "e2ee": bool(self.agent.key), "stand_in": True,
                "google_client_id": "dani-standin"}

    def post_api_devices_register(self, q):
        b, a = self.json_body(), self.agent
        with a.lock:
            dev_id = str(b.get("device_id", "")).strip()
            if dev_id:
                a.devices[dev_id] = {"device_id": dev_id, "device_name": b.get("device_name", ""),
                                     "platform": b.get("platform", "android"), "last_seen": time.time()}
            if b.get("device_locked") is not None:
                # Device Lock is a Premium feature.
                if a.tier != "premium":
                    return {"ok": False, "error": "premium_required",
                            "message": "Device Lock needs the Premium plan."}
                a.device_locked = bool(b["device_locked"])
            return a.remote_settings(a.sessions.get(b.get("session_token", "")))

    def get_api_devices(self, q):
        a = self.agent
        with a.lock:
            out = a.remote_settings()
            out["devices"] = list(a.devices.values())
            return out

    def post_api_devices_remove(self, q):
        b, a = self.json_body(), self.agent
        with a.lock:
            if a.devices.pop(str(b.get("device_id", "")), None) is None:
                return {"ok": False, "error": "not_found"}, 404
            return {"ok": True}

    def post_api_account_register(self, q):
        b, a = self.json_body(), self.agent
        email = str(b.get("email", "")).strip().lower()
        with a.lock:
            if not email or len(str(b.get("password", ""))) < 6:
                return {"ok": False, "error": "invalid_input", "message": "Email and a 6+ character password are needed."}
            if email in a.accounts:
                return {"ok": False, "error": "email_exists", "message": "This email is already registered."}
            a.accounts[email] = {"password": b["password"], "display_name": str(b.get("display_name", "")).strip()}
            return a.remote_settings(email)

    def post_api_account_login(self, q):
        b, a = self.json_body(), self.agent
        email = str(b.get("email", "")).strip().lower()
        with a.lock:
            acc = a.accounts.get(email)
            if not acc or acc["password"] != b.get("password"):
                return {"ok": False, "error": "invalid_credentials", "message": "Wrong email or password."}
            return a.remote_settings(email)

    def post_api_account_logout(self, q):
        b, a = self.json_body(), self.agent
        with a.lock:
            a.sessions.pop(str(b.get("session_token", "")), None)
        return {"ok": True}

    def post_api_account_sync(self, q):
        b, a = self.json_body(), self.agent
        with a.lock:
            return a.remote_settings(a.sessions.get(str(b.get("session_token", ""))))

    def post_api_account_remove_pc(self, q):
        b, a = self.json_body(), self.agent
        if str(b.get("pc_id", "")) != a.pc_id:
            return {"ok": False, "error": "not_found", "message": "Unknown computer."}, 404
        return {"ok": True}

    def get_api_auth_google_start(self, q):
        # The browser's Google sign-in. The stand-in has no Google: it signs in a fixed test user
        # at once and sends the browser back to the app with a ticket for the exchange.
        ticket = secrets.token_urlsafe(12)
        with self.agent.lock:
            self.agent.tickets[ticket] = "user@example.test"
        self.send_response(302)
        self.send_header("Location", q.get("redirect_uri", "cysarel://google-auth") + "?ticket=" + ticket)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def post_api_auth_google_exchange(self, q):
        b, a = self.json_body(), self.agent
        with a.lock:
            email = a.tickets.pop(str(b.get("ticket", "")).strip(), None)
            if not email:
                return {"ok": False, "error": "invalid_ticket", "message": "Sign-in ticket not recognised."}
            a.accounts.setdefault(email, {"password": None, "display_name": email.split("@")[0]})
            return a.remote_settings(email)

    def post_api_billing_verify(self, q):
        # The licence check of the stand-in refuses every key.
        self.body()
        return {"ok": False, "error": "invalid_license_signature"}

    # ── conversations and messages ──
    def get_api_dani_conversations(self, q):
        a = self.agent
        limit = max(1, min(200, int(q.get("limit", "60") or 60)))
        with a.lock:
            rows = [a.row(a.convs[c]) for c in a.order[:limit]]
            active = a.convs.get(a.active_cid)
            return {"ok": True, "conversations": rows, "pinned_cids": list(a.pinned),
                    "sessions_seq": a.sessions_seq, "active_cid": a.active_cid,
                    "active_conv_title": active["title"] if active else "",
                    "unread_total": sum(r["unread_count"] for r in rows if not r["is_active"]),
                    "auto_route_pinned": a.settings.get("auto_route_pinned", True)}

    def post_api_dani_conversations_pin(self, q):
        b, a = self.json_body(), self.agent
        with a.lock:
            if isinstance(b.get("pinned_cids"), list):
                a.pinned = [str(c) for c in b["pinned_cids"] if str(c) in a.convs]
            cid = str(b.get("cid", ""))
            if cid in a.convs:
                if b.get("pinned") and cid not in a.pinned:
                    a.pinned.append(cid)
                elif not b.get("pinned") and cid in a.pinned:
                    a.pinned.remove(cid)
            a.bump(sessions=True)
            return {"ok": True, "pinned_cids": list(a.pinned)}

    def post_api_dani_message(self, q):
        b, a = self.json_body(), self.agent
        text = str(b.get("text", "")).strip()
        if not text:
            return {"ok": False, "error": "empty_text"}
        with a.lock:
            requested = str(b.get("cid", "")).strip()
            conv = a.conversation(requested, text)
            a.active_cid = conv["cid"]
            extra = {k: b[k] for k in ("reply_to_id", "reply_to_text", "reply_to_sender",
                                       "reply_to_is_ide") if k in b}
            a.add_message(conv, "user", text, **extra)
            a.reply_later(conv, echo(text))
            out = a.state(conv["cid"])
            out["promoted_from_new"] = requested in ("", "new") and conv["cid"] != requested
            return out

    def post_api_dani_edit_message(self, q):
        b, a = self.json_body(), self.agent
        with a.lock:
            conv = a.convs.get(str(b.get("cid", "")) or a.active_cid)
            msg = next((m for m in conv["messages"] if m["id"] == b.get("msg_id")), None) if conv else None
            if msg is None:
                return {"ok": False, "error": "not_found"}, 404
            msg["original_text"] = msg.get("original_text") or msg["text"]
            msg["text"] = str(b.get("text", "")).strip()
            msg["user_edited"] = True
            a.bump()
            if b.get("redispatch"):
                a.reply_later(conv, echo(msg["text"]))
            return a.state(conv["cid"])

    def get_api_dani_poll(self, q):
        a = self.agent
        after = int(q.get("after", "0") or 0)
        wait = min(30.0, float(q.get("wait", "0") or 0))
        cid = q.get("cid", "").strip()
        deadline = time.time() + wait
        with a.lock:
            # The app's conversation is the one a voice turn goes to.
            if cid and cid != "*":
                a.active_cid = cid
                if cid != "new":
                    a.promoted = ""
            while a.seq <= after and time.time() < deadline:
                a.lock.wait(deadline - time.time())
            return a.state(cid, after)

    def post_api_dani_cancel(self, q):
        b, a = self.json_body(), self.agent
        with a.lock:
            a.log["cancels"].append(b)
            cid = str(b.get("cid", "")) or a.active_cid
            for key in (list(a.pending) if b.get("scope") == "all" else [cid]):
                timer = a.pending.pop(key, None)
                if timer:
                    timer.cancel()
                    a.convs[key]["running"] = False
            a.bump()
            return a.state(cid)

    def post_api_dani_command(self, q):
        b, a = self.json_body(), self.agent
        with a.lock:
            a.log["commands"].append(b)
            out = a.state(a.active_cid)
            out["voice_state"] = "listening" if b.get("command") == "wake" else "idle"
        self.agent.broadcast({"type": "voice_state", "state": out["voice_state"]})
        return out

    def get_api_dani_settings(self, q):
        with self.agent.lock:
            return {"ok": True, "settings": dict(self.agent.settings)}

    def post_api_dani_settings(self, q):
        b, a = self.json_body(), self.agent
        with a.lock:
            a.log["settings_posts"].append({k: v for k, v in b.items() if k != "dani_api_key"})
            for k, v in b.items():
                if k == "dani_api_key":
                    a.settings["dani_api_key_set"] = bool(str(v).strip())
                elif k != "action":
                    a.settings[k] = v
            return {"ok": True, "settings": dict(a.settings)}

    def post_api_dani_share_link(self, q):
        b, a = self.json_body(), self.agent
        with a.lock:
            a.log["shared_links"].append({"text": b.get("text", ""), "source": b.get("source", ""),
                                          "session_id": b.get("session_id", "")})
        return {"ok": True, "message": "Link received by the Dani stand-in."}

    # ── audio ──
    def post_api_mobile_tts_state(self, q):
        with self.agent.lock:
            self.agent.log["tts_states"].append(self.json_body())
        return {"ok": True}

    def get_api_dani_tts(self, q):
        if int(q.get("id", "0") or 0) <= 0:
            return {"ok": False, "error": "not_found"}, 404
        return None, 200, "audio/wav", wav_tone()

    # ── media of messages ──
    def media(self, q):
        with self.agent.lock:
            item = self.agent.media.get(q.get("id", ""))
        if item is None:
            return {"ok": False, "error": "not_found"}, 404
        return None, 200, item[0], item[1]

    def get_api_dani_image(self, q):
        return self.media(q)

    def get_api_dani_video(self, q):
        return self.media(q)

    def get_api_dani_file(self, q):
        return self.media(q)

    # ── uploads ──
    def upload(self, kind):
        a = self.agent
        total = int(self.headers.get("Content-Length") or 0)
        ctype = self.headers.get("Content-Type", "")
        try:
            raw = self.body()
        except OSError:
            raw = b""
        parts = {}
        if len(raw) == total and "multipart/form-data" in ctype:
            msg = BytesParser(policy=policy.HTTP).parsebytes(
                b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                parts.setdefault(name, []).append((part.get_filename(), part.get_payload(decode=True)))
        meta = {}
        if "meta" in parts:
            try:
                meta = json.loads(parts["meta"][0][1].decode("utf-8"))
            except ValueError:
                pass
        media = [p for n, ps in parts.items() if n != "meta" for p in ps]
        size = sum(len(d) for _, d in media)
        with a.lock:
            a.log["uploads"].append({"kind": kind, "bytes": size, "complete": len(raw) == total,
                                     "names": [f for f, _ in media], "meta": meta})
            a.log["upload_bytes"] += size
            if len(raw) != total:
                return None
            key = "video" if kind == "video" else "file"
            limit = a.tier_info()[key + "_limit_bytes"]
            main = max((len(d) for n, ps in parts.items() if n in ("file", "video", "image") for _, d in ps), default=0)
            if 0 < limit < main:
                return {"ok": False, "error": "file_too_large", "limit_bytes": limit,
                        "limit_mb": limit // MIB, "file_bytes": main}
            conv = a.conversation(str(meta.get("cid", "")), meta.get("text", "") or kind)
            a.active_cid = conv["cid"]
            extra, out = {}, {}
            if kind == "images":
                ids = ["img" + uuid.uuid4().hex[:8] for _ in parts.get("image", [])]
                extra.update(image_ids=ids, image_id=ids[0] if ids else "")
                out.update(image_ids=ids, image_id=extra["image_id"])
            elif kind == "file":
                name, data = parts["file"][0]
                fid = "f" + uuid.uuid4().hex[:8]
                extra.update(file_id=fid, file_name=meta.get("name") or name, file_size=len(data),
                             file_mime=meta.get("mime", "application/octet-stream"))
                out["file_id"] = fid
            else:
                vid, tid = "v" + uuid.uuid4().hex[:8], ("img" + uuid.uuid4().hex[:8]) if "thumb" in parts else ""
                extra.update(video_id=vid, image_id=tid)
                out.update(video_id=vid, image_id=tid)
            caption = str(meta.get("text", "")).strip()
            a.add_message(conv, "user", caption, **extra)
            a.reply_later(conv, echo(caption) if caption else
                          "[Dani stand-in] Got your %s (%d bytes)." % (kind.rstrip("s"), size))
            state = a.state(conv["cid"])
            state.update(out)
            return state

    def post_api_dani_upload_images(self, q):
        return self.upload("images")

    def post_api_dani_upload_file(self, q):
        return self.upload("file")

    def post_api_dani_upload_video(self, q):
        return self.upload("video")

    def post_api_dani_video_abort(self, q):
        with self.agent.lock:
            self.agent.log["aborts"].append(self.json_body())
        return {"ok": True}

    # ── updates, patches, feedback ──
    def get_api_patch(self, q):
        with self.agent.lock:
            return dict(self.agent.patch)

    def post_api_feedback(self, q):
        with self.agent.lock:
            self.agent.log["feedback"].append(self.json_body())
        return {"ok": True}

    def get_download_acme(self, q):
        return None, 404, "text/plain", b"The Dani stand-in has no app build to download.\n"

    # ── test-only ──
    def get___test_state(self, q):
        a = self.agent
        with a.lock:
            out = dict(a.log, tier=a.tier, seq=a.seq, device_locked=a.device_locked,
                       devices=list(a.devices.values()), settings=dict(a.settings),
                       pinned_cids=list(a.pinned), ws_open=len(a.sockets),
                       conversations=[dict(a.row(c), messages=c["messages"]) for c in a.convs.values()])
        return out

    def post___test_tier(self, q):
        tier = str(self.json_body().get("tier", "free"))
        if tier not in TIERS:
            return {"ok": False, "error": "unknown_tier"}
        with self.agent.lock:
            self.agent.tier = tier
        return {"ok": True, "tier": tier}

    def post___test_push(self, q):
        b = self.json_body()
        if "binary_b64" in b:
            self.agent.broadcast(binary=base64.b64decode(b["binary_b64"]))
        else:
            self.agent.broadcast(b.get("event", {}))
        return {"ok": True, "sockets": len(self.agent.sockets)}

    def post___test_app_version(self, q):
        with self.agent.lock:
            self.agent.app_version = str(self.json_body().get("version", VERSION))
        return {"ok": True}

    def post___test_patch(self, q):
        with self.agent.lock:
            self.agent.patch = dict(self.json_body().get("patch", {}), ok=True)
        return {"ok": True}

    def post___test_media_message(self, q):
        """A message with media, as an agent's reply would bring: {role, text, cid, images: [b64],
        video: b64, thumb: b64, file: {name, mime, data}} (all optional)."""
        b, a = self.json_body(), self.agent
        with a.lock:
            conv = a.conversation(str(b.get("cid", "")) or a.active_cid or "*", b.get("text", ""))
            extra = {}
            ids = []
            for data in b.get("images", []):
                ids.append("img" + uuid.uuid4().hex[:8])
                a.media[ids[-1]] = ("image/jpeg", base64.b64decode(data))
            if ids:
                extra.update(image_ids=ids, image_id=ids[0])
            if "video" in b:
                vid = "v" + uuid.uuid4().hex[:8]
                a.media[vid] = ("video/mp4", base64.b64decode(b["video"]))
                extra["video_id"] = vid
                if "thumb" in b:
                    extra["image_id"] = "img" + uuid.uuid4().hex[:8]
                    a.media[extra["image_id"]] = ("image/jpeg", base64.b64decode(b["thumb"]))
            if "file" in b:
                f, fid = b["file"], "f" + uuid.uuid4().hex[:8]
                data = base64.b64decode(f.get("data", ""))
                a.media[fid] = (f.get("mime", "application/octet-stream"), data)
                extra.update(file_id=fid, file_name=f.get("name", fid), file_size=len(data),
                             file_mime=f.get("mime", "application/octet-stream"))
            msg = a.add_message(conv, b.get("role", "dani"), str(b.get("text", "")), **extra)
            event = {"type": "message", "cid": conv["cid"], "seq": a.seq, "message": msg}
        a.broadcast(event)
        return {"ok": True, "cid": conv["cid"], "message": msg}

    def post___test_google_ticket(self, q):
        ticket = secrets.token_urlsafe(12)
        with self.agent.lock:
            self.agent.tickets[ticket] = str(self.json_body().get("email", "user@example.test")).lower()
        return {"ok": True, "ticket": ticket}


def main(argv):
    args = argv[1:]
    if not args or not args[0].isdigit():
        print(__doc__.split("\n\n")[1] if __doc__ else "usage: dani_standin.py PORT", file=sys.stderr)
        return 2
    opts = dict(zip(args[1::2], args[2::2]))
    token = opts.get("--token") or secrets.token_urlsafe(18)
    key = opts.get("--key") or base64.b64encode(os.urandom(32)).decode()
    agent = Agent(token, key, opts.get("--name", "Dani stand-in"))
    Handler.agent = agent
    server = ThreadingHTTPServer(("127.0.0.1", int(args[0])), Handler)
    server.daemon_threads = True
    url = "http://127.0.0.1:%d" % server.server_address[1]
    qr = {"v": 2, "pc_id": agent.pc_id, "name": agent.name, "lan": url, "ts": "", "ext": "",
          "token": token, "ek": key}
    print("Dani stand-in (not the real agent) on %s" % url)
    print("url=" + url)
    print("token=" + token)
    print("e2ee_key=" + key)
    print("pc_id=" + agent.pc_id)
    print("qr=" + json.dumps(qr))
    print("ready", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
