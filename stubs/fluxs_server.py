#!/usr/bin/env python3
"""Local replacement of the app's mobile API server, for tests and for running the app here.

One Python 3 standard-library program. It listens on 127.0.0.1:<port> as an HTTP proxy: a CONNECT
to any host is answered by terminating TLS here with a self-signed certificate, and the HTTPS
requests inside the tunnel are served from in-memory state; plain (absolute-URI) proxy requests
are served the same way. It never connects anywhere else. Every mobile base URL of
FluxsApiEndpoint (service.example/api/mobile, mirror*.service.example/api/mobile,
tr.service.example/mobile-proxy.php, 203.0.113.x/api/mobile) reaches the same API; stored media
is served back at https://service.example/media/<id>/<name> without auth.

  python3 stubs/fluxs_server.py --make-cert DIR      writes DIR/server.pem and DIR/truststore.p12, exits
  python3 stubs/fluxs_server.py --port 0 --cert-dir DIR [--seed FILE] [--quiet]

Point the JVM at it with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT -Dhttp.proxyHost=127.0.0.1
-Dhttp.proxyPort=PORT -Djavax.net.ssl.trustStore=DIR/truststore.p12
-Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12

State lives in memory (users, sessions, chats, messages, media, channels, posts, comments, reactions,
pins, invite links, site chats, companies, bots, call signalling, family links and locations) and is
seeded from SEED below; seeded logins are printed at start. A --seed FILE is merged into SEED: its
"users" are matched by e-mail and updated (new e-mails are added), its other lists are appended.
Company tariffs and bot plans answer unpaid: no active tariff, checkout links lead nowhere and
activate-promo grants nothing. Only a test's own --seed file can mark a user paid:
{"users": [{"email": "anna@example.com", "tariff": {"active": true, "plan": "business"}}]}.
The family map's web script key is blank (the app shows "map unavailable") unless a seed sets
{"map_web_api_key": "..."}.
Registration codes are printed to stdout: "register code for <email>: <code>".
A --seed FILE may name failing hosts, to try the app's endpoint failover against one failing mirror:
{"failing_hosts": {"service.example": "drop", "mirror.service.example": 502, "mirror2.service.example": "html"}}.
Every request to such a host then fails that way: "drop" closes the CONNECT tunnel unanswered (an I/O
error in the app), a number answers that HTTP status with a JSON error, "html" answers 200 with an
HTML blocking page. The other hosts keep answering normally.
The paths, request fields and reply keys follow the app's code (FluxsRepository, FluxsCompaniesApi,
FluxsBotsApi, FluxsFamilyApi).
"""
import argparse
import base64
import json
import mimetypes
import os
import re
import secrets
import ssl
import struct
import subprocess
import sys
import tempfile
import threading
import zlib
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlencode, urlsplit

PUBLIC = "https://service.example"
SANS = ("DNS:service.example,DNS:*.service.example,DNS:api.example,DNS:api-host.example,"
        "DNS:mobile-api.example,DNS:app.example,DNS:localhost,"
        "IP:203.0.113.1,IP:203.0.113.2,IP:127.0.0.1")
API_PREFIXES = ("/api/mobile", "/mobile-proxy.php")
STORE_PASSWORD = "changeit"
# FluxsRepository.supportedMessageReactions, in the same order.
REACTIONS = ["\u2764\ufe0f", "\U0001f9e1", "\U0001f49b", "\U0001f49a", "\U0001f499", "\U0001f49c",
             "\U0001f602", "\U0001f923", "\U0001f60d", "\U0001f62e", "\U0001f622", "\U0001f621",
             "\U0001f44d", "\U0001f44e", "\U0001f44f", "\U0001f64f", "\U0001f525", "\U0001f389",
             "\U0001f4af", "\U0001f91d", "\U0001f914", "\U0001f44c", "\U0001f973"]
ACTIVE_CALL = ("ringing", "accepted")
RING_TIMEOUT = timedelta(seconds=60)
CODE_TTL = timedelta(minutes=10)
LOCK = threading.RLock()
QUIET = False

# ---------------------------------------------------------------- small helpers

class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message

def fail(status, message):
    raise ApiError(status, message)

def now():
    return datetime.now().astimezone().replace(microsecond=0)

def iso(dt):
    return dt.isoformat(timespec="seconds") if dt else None

def clean(o):
    """JSON-ready copy: None values are dropped (the app reads absent keys as blank), datetimes become ISO text."""
    if isinstance(o, dict):
        return {k: clean(v) for k, v in o.items() if v is not None}
    if isinstance(o, (list, tuple)):
        return [clean(v) for v in o]
    if isinstance(o, datetime):
        return iso(o)
    return o

def text(v):
    return "" if v is None else str(v).strip()

def truthy(v):
    return v is True or (isinstance(v, (int, float)) and v != 0) or text(v).lower() in ("1", "true", "on", "yes")

def as_int(v, what="Item"):
    try:
        return int(str(v).strip())
    except (TypeError, ValueError):
        fail(404, f"{what} not found.")

def int_list(v):
    if isinstance(v, str):
        v = [x for x in re.split(r"[,\s]+", v) if x]
    out = []
    for x in v or []:
        try:
            n = int(str(x).strip().removeprefix("user-"))
        except ValueError:
            continue
        if n not in out:
            out.append(n)
    return out

def norm_phone(v):
    """The app's one form of a phone (FluxsPhoneNormalizer.canonical): "+" and the digits with the country code."""
    t = text(v).strip()
    d = re.sub(r"\D", "", t)
    if not t.startswith("+"):
        if d.startswith("00"):
            d = d[2:]
        elif len(d) == 11 and d.startswith("8"):
            d = "7" + d[1:]
        elif len(d) == 10 and d.startswith("9"):
            d = "7" + d
    return "+" + d if d else ""

def log(line):
    print(line, flush=True)

def make_png(rgb, w=48, h=32):
    raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))

# ---------------------------------------------------------------- state

class State:
    def __init__(self):
        self.seq = 0
        self.users, self.tokens, self.pending = {}, {}, {}
        self.device_tokens, self.media = [], {}
        self.convs, self.sites, self.site_chats = {}, {}, {}
        self.channels, self.companies, self.calls = {}, {}, {}
        self.family_links = {}
        self.map_web_api_key = ""  # key of the family map's web script; set by a seed's "map_web_api_key"
        self.failing_hosts = {}

    def next_id(self):
        self.seq += 1
        return self.seq

S = State()

def store_media(name, mime, data):
    mid = S.next_id()
    name = re.sub(r"[^A-Za-z0-9._-]", "_", os.path.basename(name or "")).strip("._") or f"file-{mid}"
    if not mime or mime == "application/octet-stream":
        mime = mimetypes.guess_type(name)[0] or "application/octet-stream"
    S.media[mid] = {"id": mid, "name": name, "mime": mime, "data": data}
    return mid

def media_url(mid, version=0):
    if not mid or mid not in S.media:
        return None
    url = f"{PUBLIC}/media/{mid}/{quote(S.media[mid]['name'])}"
    return f"{url}?v={version}" if version else url

def attachment_json(mid, version=0):
    f = S.media.get(mid)
    if not f:
        return None
    url = media_url(mid, version)
    is_video = f["mime"].startswith("video/")
    is_image = f["mime"].startswith("image/")
    kind = "video" if is_video else "image" if is_image else "audio" if f["mime"].startswith("audio/") else "file"
    return {"id": mid, "url": url, "download_url": url, "name": f["name"], "file_name": f["name"],
            "mime": f["mime"], "mime_type": f["mime"], "size": len(f["data"]), "size_bytes": len(f["data"]),
            "is_image": is_image, "is_video": is_video, "type": kind}

def reactions_json(reactions, me):
    out = []
    for emoji in REACTIONS:
        by = reactions.get(emoji) or {}
        total = sum(by.values())
        if total:
            mine = by.get(me["id"], 0)
            out.append({"": emoji, "emoji": emoji, "count": total, "my_count": mine, "reacted_by_me": mine > 0})
    return out

def add_reaction(item, me, emoji):
    if emoji not in REACTIONS:
        fail(422, "Reaction is not supported.")
    by = item["reactions"].setdefault(emoji, {})
    by[me["id"]] = by.get(me["id"], 0) + 1

def new_item(author_id, body, files, **extra):
    return dict(id=S.next_id(), author=author_id, body=body, at=now(), files=list(files), reactions={}, **extra)

def files_from(r, required_body=True):
    body = text(r.body.get("body"))
    files = [store_media(f["name"], f["mime"], f["data"]) for f in r.files]
    if required_body and not body and not files:
        fail(422, "Message is empty.")
    return body, files

def paginate(items, q, before_key, around_key, default_limit=30):
    try:
        limit = max(1, min(100, int(q.get("limit") or default_limit)))
    except ValueError:
        limit = default_limit
    ids = [x["id"] for x in items]
    around, before = q.get(around_key), q.get(before_key)
    if around and around.isdigit() and int(around) in ids:
        start = max(0, ids.index(int(around)) - (limit - 1) // 2)
        end = min(len(items), start + limit)
        start = max(0, end - limit)
    else:
        end = len(items)
        if before and before.isdigit():
            end = len([i for i in ids if i < int(before)])
        start = max(0, end - limit)
    return items[start:end], start > 0

def excerpt(body, query):
    body = body.strip()
    i = body.lower().find(query.lower())
    if i < 0:
        return body[:180]
    start, end = max(0, i - 90), min(len(body), i + len(query) + 90)
    return ("..." if start else "") + body[start:end].strip() + ("..." if end < len(body) else "")

def search_reply(items, q, to_result):
    query = text(q.get("q"))
    try:
        limit = max(1, min(50, int(q.get("limit") or 10)))
    except ValueError:
        limit = 10
    hits = [m for m in reversed(items) if query and query.lower() in (m.get("title", "") + " " + m["body"]).lower()]
    return {"status": "ok", "results": [to_result(m, query) for m in hits[:limit]],
            "summary": {"has_more": len(hits) > limit, "total": len(hits), "query": query}}

def find_item(items, mid, what="Message"):
    mid = as_int(mid, what)
    for m in items:
        if m["id"] == mid:
            return m
    fail(404, f"{what} not found.")

# ---------------------------------------------------------------- users and sessions

def user(uid):
    u = S.users.get(uid)
    if not u:
        fail(404, "User not found.")
    return u

def find_user(login):
    login = text(login).lower().removeprefix("@")
    if not login:
        return None
    phone = norm_phone(login) if re.fullmatch(r"[\d\s()+-]{10,}", login) else ""
    for u in S.users.values():
        if login in (u["email"].lower(), u["username"].lower()) or (phone and phone == norm_phone(u["phone"])):
            return u
    return None

def profile(u):
    bot = u.get("bot")
    return {"id": u["id"], "name": u["name"], "email": u["email"], "phone": u["phone"],
            "avatar_url": media_url(u["avatar"]) or "", "username": u["username"],
            "status_label": u["status_label"], "status_media_url": "", "status_media_is_gif": False,
            "is_bot": bool(bot), "bot_is_active": bool(bot and bot["is_active"]),
            "bot_commands": [{"command": c, "description": reply[:60]} for c, reply in bot_commands(u)] if bot else []}

def brief(u):
    return {"id": u["id"], "name": u["name"], "avatar_url": media_url(u["avatar"]) or ""} if u else None

def services(u):
    return {"site_chat": any(u["id"] in s["operators"] for s in S.sites.values()),
            "direct_messages": True, "family_location": True}

def issue_token(u):
    token = secrets.token_hex(24)
    S.tokens[token] = u["id"]
    return token

def auth_doc(u):
    return {"status": "ok", "access_token": issue_token(u), "token_type": "Bearer",
            "user": profile(u), "services": services(u)}

def make_user(email, name, password=None, username="", phone="", **extra):
    uid = S.next_id()
    u = {"id": uid, "email": email.lower(), "name": name, "password": password, "username": username or "",
         "phone": phone or "", "avatar": None, "status_label": "", "contacts": [], "tariff": None,
         "oauth": None, "bot": None, "created_at": now()}
    u.update(extra)
    S.users[uid] = u
    return u

# ---------------------------------------------------------------- auth, registration, profile

def h_login(r):
    login, password = text(r.body.get("login")), r.body.get("password") or ""
    if not login or not password:
        fail(422, "Enter your login and password.")
    u = find_user(login)
    if not u or not u["password"] or u["password"] != password:
        fail(422, "Invalid login or password.")
    return auth_doc(u)

def challenge(email):
    p = S.pending[email]
    return {"status": "verification_required", "email": email, "verification_token": p["token"],
            "expires_at": p["expires"], "message": "We sent a confirmation code to your e-mail."}

def send_code(email):
    p = S.pending[email]
    p["code"], p["expires"] = f"{secrets.randbelow(1000000):06d}", now() + CODE_TTL
    log(f"register code for {email}: {p['code']}")

def h_register(r):
    b = r.body
    name, email, username = text(b.get("name")), text(b.get("email")).lower(), text(b.get("username")).removeprefix("@")
    phone, password = text(b.get("phone")), b.get("password") or ""
    if not name:
        fail(422, "Enter your name.")
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        fail(422, "Enter a valid e-mail.")
    if find_user(email):
        fail(422, "This e-mail is already registered.")
    if username and (not re.fullmatch(r"[A-Za-z0-9_.]{3,32}", username) or find_user(username)):
        fail(422, "This username is taken or invalid.")
    if len(password) < 8:
        fail(422, "The password must be at least 8 characters.")
    if password != (b.get("password_confirmation") or ""):
        fail(422, "The passwords do not match.")
    S.pending[email] = {"name": name, "username": username, "phone": phone, "password": password,
                        "token": secrets.token_hex(16)}
    send_code(email)
    return challenge(email)

def h_register_verify(r):
    email, code = text(r.body.get("email")).lower(), text(r.body.get("code"))
    p = S.pending.get(email)
    if not p:
        fail(422, "No registration is waiting for this e-mail.")
    if now() > p["expires"]:
        fail(422, "The code has expired. Request a new one.")
    if code != p["code"]:
        fail(422, "Invalid verification code.")
    del S.pending[email]
    u = make_user(email, p["name"], p["password"], p["username"], p["phone"])
    return auth_doc(u)

def h_register_resend(r):
    email = text(r.body.get("email")).lower()
    if email not in S.pending:
        fail(422, "No registration is waiting for this e-mail.")
    p = S.pending[email]
    p["token"] = secrets.token_hex(16)
    send_code(email)
    return challenge(email)

def oauth_redirect(provider):
    u = next((u for u in S.users.values() if u["oauth"] == provider), None)
    if provider not in ("yandex", "vk") or not u:
        return "fluxs://oauth/callback?" + urlencode({"error": f"Sign-in with {provider} is not available."})
    doc = auth_doc(u)
    doc.pop("status")
    payload = base64.urlsafe_b64encode(json.dumps(clean(doc), ensure_ascii=False).encode()).decode().rstrip("=")
    return "fluxs://oauth/callback?payload=" + payload

def h_device_token(r):
    token = text(r.body.get("token"))
    if not token:
        fail(422, "Token is missing.")
    S.device_tokens = [t for t in S.device_tokens if t["token"] != token]
    S.device_tokens.append({"user_id": r.user["id"], "token": token, "platform": text(r.body.get("platform")),
                            "provider": text(r.body.get("provider")), "device_name": text(r.body.get("device_name")),
                            "app_version": text(r.body.get("app_version")), "at": now()})
    log(f"device token for {r.user['email']}: {text(r.body.get('provider'))} {token}")
    return {"status": "ok"}

def h_profile(r):
    return {"status": "ok", "user": profile(r.user), "services": services(r.user)}

def h_profile_update(r):
    u, b = r.user, r.body
    name, username = text(b.get("name")), text(b.get("username")).removeprefix("@")
    if not name:
        fail(422, "Enter your name.")
    if username:
        other = find_user(username)
        if not re.fullmatch(r"[A-Za-z0-9_.]{3,32}", username) or (other and other is not u):
            fail(422, "This username is taken or invalid.")
    u.update(name=name, username=username, phone=text(b.get("phone")))
    if r.files:
        f = r.files[0]
        u["avatar"] = store_media(f["name"], f["mime"], f["data"])
    return h_profile(r)

def h_password(r):
    b, u = r.body, r.user
    if not u["password"] or b.get("current_password") != u["password"]:
        fail(422, "The current password is incorrect.")
    new = b.get("password") or ""
    if len(new) < 8:
        fail(422, "The password must be at least 8 characters.")
    if new != b.get("password_confirmation"):
        fail(422, "The passwords do not match.")
    u["password"] = new
    return {"status": "ok", "message": "Password changed."}

def h_link_preview(r):
    url = text(r.body.get("url"))
    parts = urlsplit(url)
    if parts.scheme not in ("http", "https") or not parts.hostname:
        fail(422, "Enter a valid link.")
    host = parts.hostname.lower().removeprefix("www.")
    segments = [unquote(s) for s in parts.path.split("/") if s]
    words = re.sub(r"[-_+]+", " ", re.sub(r"\.[A-Za-z0-9]{1,5}$", "", segments[-1])).strip() if segments else ""
    title = (words[:1].upper() + words[1:]) if words else host
    # A link straight to a video file (the app plays those inline) is a video; anything else a link.
    kind = "video" if (mimetypes.guess_type(parts.path)[0] or "").startswith("video/") else "link"
    return {"status": "ok", "preview": {"url": url, "title": title, "description": "", "provider": host, "type": kind}}

# ---------------------------------------------------------------- contacts

def h_users(r):
    me, out = r.user, []
    for u in sorted(S.users.values(), key=lambda x: x["name"].lower()):
        if u is me:
            continue
        conv = find_direct(me["id"], u["id"], None)
        linked = u["id"] in me["contacts"]
        out.append({"id": u["id"], "name": u["name"], "email": u["email"], "username": u["username"],
                    "phone": u["phone"], "status_label": u["status_label"], "avatar_url": media_url(u["avatar"]) or "",
                    "status_media_url": "", "is_bot": bool(u["bot"]),
                    "direct_conversation_id": conv["id"] if conv and me["id"] not in conv["hidden"] else None,
                    "visibility_sources": ["catalog"] + (["phonebook"] if linked else []),
                    "is_saved_contact": linked, "is_phonebook_match": linked})
    return {"status": "ok", "users": out}

def h_address_book(r):
    me, contacts = r.user, r.body.get("contacts") or []
    matched = []
    for c in contacts if isinstance(contacts, list) else []:
        phone, email = norm_phone(c.get("phone")), text(c.get("email")).lower()
        for u in S.users.values():
            if u is not me and u["id"] not in matched and (
                    (phone and phone == norm_phone(u["phone"])) or (email and email == u["email"])):
                matched.append(u["id"])
    linked = [uid for uid in matched if uid not in me["contacts"]]
    me["contacts"].extend(linked)
    return {"status": "ok", "summary": {"uploaded_contacts": len(contacts), "matched_users": len(matched),
                                        "linked_users": len(linked)}}

# ---------------------------------------------------------------- direct chats and groups

def make_conv(kind, members, title="", admin=None, company_id=None):
    cid = S.next_id()
    c = {"id": cid, "type": kind, "members": list(members), "title": title, "avatar": None, "admin": admin,
         "company_id": company_id, "pinned": None, "messages": [], "last_read": {}, "hidden": [],
         "cleared": {}, "joined": {m: now() for m in members}, "created_at": now()}
    S.convs[cid] = c
    return c

def find_direct(a, b, company_id):
    for c in S.convs.values():
        if c["type"] == "direct" and sorted(c["members"]) == sorted([a, b]) and c["company_id"] == company_id:
            return c
    return None

def conv_of(r, cid):
    c = S.convs.get(as_int(cid, "Conversation"))
    if not c or r.user["id"] not in c["members"]:
        fail(404, "Conversation not found.")
    return c

def visible_messages(c, me):
    floor = c["cleared"].get(me["id"], 0)
    return [m for m in c["messages"] if m["id"] > floor]

def other_member(c, me):
    return next((S.users[m] for m in c["members"] if m != me["id"] and m in S.users), None)

def conv_msg_json(c, m, me):
    sender = S.users.get(m["author"])
    mine = m["author"] == me["id"]
    others = [S.users[x] for x in c["members"] if x != m["author"] and x in S.users]
    read = any(c["last_read"].get(o["id"], 0) >= m["id"] for o in others) if mine else c["last_read"].get(me["id"], 0) >= m["id"]
    return {"id": m["id"], "body": m["body"], "created_at": m["at"], "sent_by_me": mine, "sender": brief(sender),
            "sender_user_id": m["author"], "direction": "outgoing" if mine else "incoming",
            "can_delete": mine or c.get("admin") == me["id"], "is_read": read,
            "reactions": reactions_json(m["reactions"], me), "attachments": [attachment_json(f) for f in m["files"]]}

def preview_text(m):
    if not m:
        return ""
    return m["body"] or (S.media[m["files"][0]]["name"] if m["files"] and m["files"][0] in S.media else "")

def member_json(u, joined):
    return {"id": u["id"], "name": u["name"], "email": u["email"], "phone": u["phone"], "username": u["username"],
            "avatar_url": media_url(u["avatar"]) or "", "joined_at": joined, "status_label": u["status_label"],
            "status_media_url": ""}

def conv_json(c, me, detail=False):
    msgs = visible_messages(c, me)
    last = msgs[-1] if msgs else None
    unread = len([m for m in msgs if m["author"] != me["id"] and m["id"] > c["last_read"].get(me["id"], 0)])
    d = {"id": c["id"], "type": c["type"], "unread_count": unread, "awaiting_reply": unread > 0,
         "last_message_preview": preview_text(last), "last_message_at": last["at"] if last else None,
         "last_attachment": attachment_json(last["files"][0]) if last and last["files"] else None,
         "can_delete": True, "company_id": c["company_id"], "created_at": c["created_at"]}
    if c["type"] == "group":
        members = [S.users[m] for m in c["members"] if m in S.users]
        d.update(title=c["title"], subtitle=", ".join(u["name"] for u in members), avatar_url=media_url(c["avatar"]) or "",
                 can_edit_group=c["admin"] == me["id"],
                 group={"title": c["title"], "avatar_url": media_url(c["avatar"]) or "", "admin_user_id": c["admin"],
                        "can_manage": c["admin"] == me["id"], "members_count": len(members),
                        "members": [member_json(u, c["joined"].get(u["id"])) for u in members] if detail else None})
    else:
        other = other_member(c, me)
        d["other_user"] = profile(other) if other else None
    if detail:
        pinned = next((m for m in msgs if m["id"] == c["pinned"]), None)
        d["pinned_message"] = conv_msg_json(c, pinned, me) if pinned else None
    return d

def h_direct_list(r):
    me = r.user
    convs = [c for c in S.convs.values() if me["id"] in c["members"] and me["id"] not in c["hidden"]]
    items = [conv_json(c, me) for c in convs]
    items.sort(key=lambda d: iso(d.get("last_message_at") or d["created_at"]), reverse=True)
    return {"status": "ok", "conversations": items}

def h_direct_create(r):
    me = r.user
    other = user(as_int(r.body.get("user_id"), "User"))
    if other is me:
        fail(422, "You cannot start a chat with yourself.")
    company_id = None
    if text(r.body.get("company_id")):
        co = company_of(r, r.body.get("company_id"))
        if not member_of(co, other["id"]):
            fail(422, "This user is not a member of the company.")
        company_id = co["id"]
    c = find_direct(me["id"], other["id"], company_id)
    if not c:
        c = make_conv("direct", [me["id"], other["id"]], company_id=company_id)
        if other["bot"] and other["bot"]["welcome_message"]:
            c["messages"].append(new_item(other["id"], other["bot"]["welcome_message"], []))
    if me["id"] in c["hidden"]:
        c["hidden"].remove(me["id"])
    return {"status": "ok", "conversation": conv_json(c, me)}

def h_direct_open(r, cid):
    me, c = r.user, conv_of(r, cid)
    msgs = visible_messages(c, me)
    page, older = paginate(msgs, r.q, "before_message_id", "around_message_id")
    return {"status": "ok", "conversation": conv_json(c, me, detail=True),
            "messages": [conv_msg_json(c, m, me) for m in page],
            "pagination": {"has_older_messages": older, "oldest_message_id": page[0]["id"] if page else None}}

def h_direct_delete(r, cid):
    me, c = r.user, conv_of(r, cid)
    c["cleared"][me["id"]] = max([m["id"] for m in c["messages"]] or [0])
    if me["id"] not in c["hidden"]:
        c["hidden"].append(me["id"])
    return {"status": "ok"}

def h_direct_send(r, cid):
    me, c = r.user, conv_of(r, cid)
    body, files = files_from(r)
    m = new_item(me["id"], body, files)
    c["messages"].append(m)
    c["hidden"], c["last_read"][me["id"]] = [], m["id"]
    other = other_member(c, me) if c["type"] == "direct" else None
    if other and other["bot"]:
        bot_answer(c, other, me, body)
    return {"status": "ok", "message": conv_msg_json(c, m, me)}

def h_direct_message_delete(r, cid, mid):
    me, c = r.user, conv_of(r, cid)
    m = find_item(c["messages"], mid)
    if m["author"] != me["id"] and c["admin"] != me["id"]:
        fail(403, "You can delete only your own messages.")
    c["messages"].remove(m)
    if c["pinned"] == m["id"]:
        c["pinned"] = None
    return {"status": "ok"}

def h_direct_react(r, cid, mid):
    me, c = r.user, conv_of(r, cid)
    m = find_item(visible_messages(c, me), mid)
    add_reaction(m, me, text(r.body.get("emoji")))
    return {"status": "ok", "message": conv_msg_json(c, m, me)}

def pin_reply(c, me, to_json, m=None):
    conv = {"id": c["id"]}
    pinned = next((x for x in c["messages"] if x["id"] == c["pinned"]), None)
    if pinned:
        conv.update(pinned_message=to_json(pinned), pinned_message_id=pinned["id"])
    return {"status": "ok", "message": to_json(m) if m else None, "conversation": conv}

def h_direct_pin(r, cid, mid):
    me, c = r.user, conv_of(r, cid)
    m = find_item(visible_messages(c, me), mid)
    c["pinned"] = m["id"] if r.method == "POST" else (None if c["pinned"] == m["id"] else c["pinned"])
    return pin_reply(c, me, lambda x: conv_msg_json(c, x, me), m)

def h_direct_read(r, cid):
    me, c = r.user, conv_of(r, cid)
    c["last_read"][me["id"]] = max([m["id"] for m in c["messages"]] or [0])
    return {"status": "ok"}

def msg_result(m, q, me, author):
    return {"message_id": m["id"], "sender": {"name": author}, "sent_by_me": m["author"] == me["id"],
            "excerpt": excerpt(m["body"], q), "body": m["body"], "created_at": m["at"]}

def h_direct_search(r, cid):
    me, c = r.user, conv_of(r, cid)
    return search_reply(visible_messages(c, me), r.q,
                        lambda m, q: msg_result(m, q, me, (S.users.get(m["author"]) or {}).get("name", "")))

def group_of(r, cid, admin=True):
    c = conv_of(r, cid)
    if c["type"] != "group":
        fail(422, "This conversation is not a group.")
    if admin and c["admin"] != r.user["id"]:
        fail(403, "Only the group admin can do this.")
    return c

def h_group_create(r):
    me, title = r.user, text(r.body.get("title"))
    ids = [i for i in int_list(r.body.get("member_user_ids")) if i != me["id"]]
    if not title:
        fail(422, "Enter the group title.")
    if not ids:
        fail(422, "Choose at least one member.")
    for i in ids:
        user(i)
    c = make_conv("group", [me["id"]] + ids, title=title, admin=me["id"])
    return {"status": "ok", "conversation": conv_json(c, me, detail=True)}

def h_group_update(r, cid):
    c = group_of(r, cid)
    title = text(r.body.get("title"))
    if not title:
        fail(422, "Enter the group title.")
    c["title"] = title
    if truthy(r.body.get("remove_avatar")):
        c["avatar"] = None
    if r.files:
        c["avatar"] = store_media(r.files[0]["name"], r.files[0]["mime"], r.files[0]["data"])
    return {"status": "ok", "conversation": conv_json(c, r.user, detail=True)}

def h_group_delete(r, cid):
    c = group_of(r, cid)
    del S.convs[c["id"]]
    return {"status": "ok"}

def h_group_members_add(r, cid):
    c = group_of(r, cid)
    ids = int_list(r.body.get("member_user_ids"))
    if not ids:
        fail(422, "Choose at least one member.")
    for i in ids:
        user(i)
        if i not in c["members"]:
            c["members"].append(i)
            c["joined"][i] = now()
    return {"status": "ok", "conversation": conv_json(c, r.user, detail=True)}

def h_group_member_remove(r, cid, uid):
    me, uid = r.user, as_int(uid, "Member")
    c = group_of(r, cid, admin=uid != me["id"])
    if uid not in c["members"]:
        fail(404, "Member not found.")
    if uid == c["admin"]:
        fail(422, "Pass the admin role to another member first.")
    c["members"].remove(uid)
    return {"status": "ok", "conversation": conv_json(c, me, detail=True) if me["id"] in c["members"] else None}

def h_group_admin(r, cid):
    c = group_of(r, cid)
    uid = as_int(r.body.get("user_id"), "Member")
    if uid not in c["members"]:
        fail(404, "Member not found.")
    c["admin"] = uid
    return {"status": "ok", "conversation": conv_json(c, r.user, detail=True)}

def bot_commands(u):
    out = []
    for line in (u["bot"] or {}).get("commands_text", "").splitlines():
        cmd, sep, reply = line.partition("=")
        cmd = cmd.strip().removeprefix("/").lower()
        if sep and cmd and cmd not in [c for c, _ in out]:
            out.append((cmd, reply.strip()))
    return out

def bot_answer(c, bot_user, me, body):
    bot = bot_user["bot"]
    if not bot["is_active"] or (bot["limit_access"] and me["id"] not in bot["allowed_user_ids"]):
        return
    reply = ""
    if body.startswith("/"):
        cmd = body[1:].split()[0].split("@")[0].lower() if body[1:].split() else ""
        reply = dict(bot_commands(bot_user)).get(cmd, "")
    reply = reply or bot["fallback_message"]
    if reply:
        c["messages"].append(new_item(bot_user["id"], reply, []))

# ---------------------------------------------------------------- site chats

def site_chat_of(r, cid):
    ch = S.site_chats.get(as_int(cid, "Chat"))
    if not ch or r.user["id"] not in S.sites[ch["site"]]["operators"]:
        fail(404, "Chat not found.")
    return ch

def site_json(s):
    return {"id": s["id"], "name": s["name"], "domain": s["domain"],
            "chat_count": len([c for c in S.site_chats.values() if c["site"] == s["id"]])}

def site_msg_json(ch, m, me):
    visitor = m["author"] is None
    sender = {"name": ch["visitor"]} if visitor else brief(S.users.get(m["author"]))
    return {"id": m["id"], "body": m["body"], "created_at": m["at"], "sent_by_me": m["author"] == me["id"],
            "sender": sender, "direction": "visitor" if visitor else "operator", "can_delete": True,
            "is_read": (m["id"] <= ch["admin_read"]) if visitor else (m["id"] <= ch["visitor_read"]),
            "reactions": reactions_json(m["reactions"], me), "attachments": [attachment_json(f) for f in m["files"]]}

def site_chat_json(ch, me, detail=False):
    msgs = ch["messages"]
    last = msgs[-1] if msgs else None
    taker = S.users.get(ch["assigned_to"])
    d = {"id": ch["id"], "site": site_json(S.sites[ch["site"]]), "visitor": {"name": ch["visitor"]},
         "lead": {"name": ch["lead"]} if ch["lead"] else None,
         "last_message_preview": preview_text(last), "last_message_at": last["at"] if last else None,
         "first_message_at": msgs[0]["at"] if msgs else None,
         "unread_by_admin": len([m for m in msgs if m["author"] is None and m["id"] > ch["admin_read"]]),
         "last_attachment": attachment_json(last["files"][0]) if last and last["files"] else None,
         "can_delete": True,
         "assignment": {"taken_by_user_id": taker["id"] if taker else 0, "is_assigned_to_me": taker is me,
                        "assigned_at": ch["assigned_at"], "taken_by_user": brief(taker)} if taker else None}
    if detail:
        pinned = next((m for m in msgs if m["id"] == ch["pinned"]), None)
        d["pinned_message"] = site_msg_json(ch, pinned, me) if pinned else None
    return d

def h_site_list(r):
    me = r.user
    sites = [s for s in S.sites.values() if me["id"] in s["operators"]]
    chats = [site_chat_json(c, me) for c in S.site_chats.values() if c["site"] in [s["id"] for s in sites]]
    chats.sort(key=lambda d: iso(d.get("last_message_at")) or "", reverse=True)
    return {"status": "ok", "conversations": chats, "connected_sites": [site_json(s) for s in sites]}

def h_site_open(r, cid):
    me, ch = r.user, site_chat_of(r, cid)
    page, older = paginate(ch["messages"], r.q, "before_message_id", "around_message_id")
    return {"status": "ok", "conversation": site_chat_json(ch, me, detail=True),
            "messages": [site_msg_json(ch, m, me) for m in page],
            "pagination": {"has_older_messages": older, "oldest_message_id": page[0]["id"] if page else None}}

def h_site_reply(r, cid):
    me, ch = r.user, site_chat_of(r, cid)
    body, files = files_from(r)
    m = new_item(me["id"], body, files)
    ch["messages"].append(m)
    ch["admin_read"] = m["id"]
    if not ch["assigned_to"]:
        ch["assigned_to"], ch["assigned_at"] = me["id"], now()
    return {"status": "ok", "message": site_msg_json(ch, m, me)}

def h_site_delete(r, cid):
    del S.site_chats[site_chat_of(r, cid)["id"]]
    return {"status": "ok"}

def h_site_message_delete(r, cid, mid):
    ch = site_chat_of(r, cid)
    m = find_item(ch["messages"], mid)
    ch["messages"].remove(m)
    if ch["pinned"] == m["id"]:
        ch["pinned"] = None
    return {"status": "ok"}

def h_site_react(r, cid, mid):
    me, ch = r.user, site_chat_of(r, cid)
    m = find_item(ch["messages"], mid)
    add_reaction(m, me, text(r.body.get("emoji")))
    return {"status": "ok", "message": site_msg_json(ch, m, me)}

def h_site_pin(r, cid, mid):
    me, ch = r.user, site_chat_of(r, cid)
    m = find_item(ch["messages"], mid)
    ch["pinned"] = m["id"] if r.method == "POST" else (None if ch["pinned"] == m["id"] else ch["pinned"])
    return pin_reply(ch, me, lambda x: site_msg_json(ch, x, me), m)

def h_site_read(r, cid):
    ch = site_chat_of(r, cid)
    ch["admin_read"] = max([m["id"] for m in ch["messages"]] or [0])
    return {"status": "ok"}

def h_site_search(r, cid):
    me, ch = r.user, site_chat_of(r, cid)
    return search_reply(ch["messages"], r.q, lambda m, q: msg_result(
        m, q, me, ch["visitor"] if m["author"] is None else (S.users.get(m["author"]) or {}).get("name", "")))

# ---------------------------------------------------------------- channels

def make_channel(owner_id, title, description="", is_public=False, allow_reactions=True, company_id=None):
    cid = S.next_id()
    ch = {"id": cid, "title": title, "description": description, "avatar": None, "owner": owner_id,
          "allow_reactions": allow_reactions, "allow_comments": True, "is_public": is_public,
          "members": {}, "posts": [], "pinned": None, "invite": None, "company_id": company_id, "created_at": now()}
    S.channels[cid] = ch
    add_channel_member(ch, owner_id, "owner")
    return ch

def add_channel_member(ch, uid, role="subscriber"):
    if uid not in ch["members"]:
        ch["members"][uid] = {"role": role, "joined_at": now(), "muted": False, "last_read": 0}

def role_of(ch, me):
    m = ch["members"].get(me["id"])
    return m["role"] if m else None

def can_manage(ch, me):
    return role_of(ch, me) in ("owner", "admin")

def channel_of(r, cid, manage=False):
    ch = S.channels.get(as_int(cid, "Channel"))
    if not ch or (not role_of(ch, r.user) and not ch["is_public"]):
        fail(404, "Channel not found.")
    if manage and not can_manage(ch, r.user):
        fail(403, "Only the channel owner or an admin can do this.")
    return ch

def post_json(ch, p, me):
    manage, member = can_manage(ch, me), role_of(ch, me) is not None
    author = S.users.get(p["author"])
    return {"id": p["id"], "channel_id": ch["id"], "body": p["body"], "news_title": p.get("title") or "",
            "published_at": p["at"], "created_at": p["at"], "updated_at": p.get("updated_at"),
            "author": brief(author) or {"name": ch["title"]},
            "attachments": [attachment_json(f, p.get("media_version", 0)) for f in p["files"]],
            "reactions": reactions_json(p["reactions"], me), "is_pinned": ch["pinned"] == p["id"], "can_pin": manage,
            "can_react": ch["allow_reactions"] and member,
            "can_comment": ch["allow_comments"] and p["comments_enabled"] and member,
            "comments_enabled": p["comments_enabled"], "comments_count": len(p["comments"]),
            "can_edit": manage, "can_delete": manage, "web_url": f"{PUBLIC}/channels/{ch['id']}/posts/{p['id']}",
            "source_channel": {"title": p["source"]} if p.get("source") else None,
            "can_refresh_telegram_media": bool(p.get("source") and p["files"]) and manage}

def channel_item_json(ch, me):
    last = ch["posts"][-1] if ch["posts"] else None
    m = ch["members"].get(me["id"])
    unread = len([p for p in ch["posts"] if m and p["id"] > m["last_read"] and p["author"] != me["id"]])
    return {"id": ch["id"], "type": "channel", "title": ch["title"], "description": ch["description"],
            "avatar_url": media_url(ch["avatar"]) or "", "subscribers_count": len(ch["members"]),
            "unread_count": unread, "last_post_preview": (preview_text(last) or (last or {}).get("title", "")) if last else "",
            "last_post_at": last["at"] if last else None, "last_post": post_json(ch, last, me) if last else None,
            "is_public": ch["is_public"], "my_role": role_of(ch, me), "company_id": ch["company_id"],
            "is_muted": bool(m and m["muted"])}

def catalog_json(ch, me):
    owner, role = S.users.get(ch["owner"]), role_of(ch, me)
    d = channel_item_json(ch, me)
    d.update(owner={"name": owner["name"], "username": owner["username"], "email": owner["email"]} if owner else None,
             owner_user_id=ch["owner"], is_member=role is not None, can_join=role is None and ch["is_public"],
             can_leave=role is not None and role != "owner")
    return d

def channel_detail_json(ch, me):
    d = channel_item_json(ch, me)
    owner = S.users.get(ch["owner"])
    pinned = next((p for p in ch["posts"] if p["id"] == ch["pinned"]), None)
    members = []
    for uid, m in ch["members"].items():
        if uid in S.users:
            members.append(dict(member_json(S.users[uid], m["joined_at"]), role=m["role"], is_muted=m["muted"],
                                last_read_post_id=m["last_read"] or None))
    d.update(owner_user_id=ch["owner"], owner=profile(owner) if owner else None, my_role=role_of(ch, me) or "",
             can_manage=can_manage(ch, me), can_publish=can_manage(ch, me), allow_reactions=ch["allow_reactions"],
             allow_comments=ch["allow_comments"], members=members, pinned_post=post_json(ch, pinned, me) if pinned else None,
             pinned_post_id=ch["pinned"], is_member=role_of(ch, me) is not None)
    return d

def h_channels(r):
    me = r.user
    chans = [ch for ch in S.channels.values() if role_of(ch, me)]
    items = sorted((channel_item_json(ch, me) for ch in chans), key=lambda d: iso(d.get("last_post_at")) or "", reverse=True)
    return {"status": "ok", "channels": items,
            "summary": {"total_channels": len(items), "unread_channels": len([i for i in items if i["unread_count"]])}}

def h_channel_create(r):
    title = text(r.body.get("title"))
    if not title:
        fail(422, "Enter the channel title.")
    ch = make_channel(r.user["id"], title, text(r.body.get("description")),
                      allow_reactions=truthy(r.body.get("allow_reactions", True)))
    return {"status": "ok", "channel": channel_detail_json(ch, r.user)}

def h_channel_open(r, cid):
    me, ch = r.user, channel_of(r, cid)
    q = dict(r.q)
    if q.get("around_post_id"):
        q.pop("before_post_id", None)
    page, older = paginate(ch["posts"], q, "before_post_id", "around_post_id")
    return {"status": "ok", "channel": channel_detail_json(ch, me), "posts": [post_json(ch, p, me) for p in page],
            "pagination": {"has_older_posts": older, "oldest_post_id": page[0]["id"] if page else None}}

def h_channel_update(r, cid):
    ch, b = channel_of(r, cid, manage=True), r.body
    title = text(b.get("title"))
    if not title:
        fail(422, "Enter the channel title.")
    ch.update(title=title, description=text(b.get("description")))
    for key in ("allow_reactions", "allow_comments", "is_public"):
        if key in b:
            ch[key] = truthy(b[key])
    if truthy(b.get("remove_avatar")):
        ch["avatar"] = None
    if r.files:
        ch["avatar"] = store_media(r.files[0]["name"], r.files[0]["mime"], r.files[0]["data"])
    return {"status": "ok", "channel": channel_detail_json(ch, r.user)}

def h_channels_public(r):
    me = r.user
    items = [catalog_json(ch, me) for ch in S.channels.values() if ch["is_public"] and not ch["company_id"]]
    return {"status": "ok", "channels": items,
            "summary": {"total_channels": len(items), "joined_channels": len([i for i in items if i["is_member"]])}}

def h_channel_join(r, cid):
    ch = channel_of(r, cid)
    if not role_of(ch, r.user):
        add_channel_member(ch, r.user["id"])
    return {"status": "ok", "channel": catalog_json(ch, r.user)}

def h_channel_leave(r, cid):
    ch = channel_of(r, cid)
    role = role_of(ch, r.user)
    if role == "owner":
        fail(422, "The owner cannot leave the channel.")
    if role:
        del ch["members"][r.user["id"]]
    return {"status": "ok", "channel": catalog_json(ch, r.user)}

def invite_json(ch):
    inv = ch["invite"]
    return {"token": inv["token"], "url": f"{PUBLIC}/join/channel/{inv['token']}", "joined_count": inv["joined_count"],
            "last_joined_at": inv["last_joined_at"]}

def h_invite_link(r, cid):
    ch = channel_of(r, cid, manage=True)
    if r.method == "DELETE":
        ch["invite"] = None
        return {"status": "ok"}
    if r.method == "POST":
        old = ch["invite"] or {"joined_count": 0, "last_joined_at": None}
        ch["invite"] = dict(old, token=secrets.token_urlsafe(12))
    # With no link the invite is empty: the app says none has been created yet.
    return {"status": "ok", "invite": invite_json(ch) if ch["invite"] else {"token": "", "url": ""}}

def h_join_by_invite(r):
    raw = text(r.body.get("invite_link"))
    token = raw.rstrip("/").rsplit("/", 1)[-1].split("?")[0]
    ch = next((c for c in S.channels.values() if c["invite"] and c["invite"]["token"] == token), None)
    if not token or not ch:
        fail(404, "The invite link is invalid or was revoked.")
    if not role_of(ch, r.user):
        add_channel_member(ch, r.user["id"])
        ch["invite"]["joined_count"] += 1
        ch["invite"]["last_joined_at"] = now()
    return {"status": "ok", "channel": catalog_json(ch, r.user)}

def h_channel_members_add(r, cid):
    ch = channel_of(r, cid, manage=True)
    ids = int_list(r.body.get("member_user_ids"))
    if not ids:
        fail(422, "Choose at least one subscriber.")
    for i in ids:
        user(i)
        add_channel_member(ch, i)
    return {"status": "ok", "channel": channel_detail_json(ch, r.user)}

def channel_target(ch, uid):
    uid = as_int(uid, "Subscriber")
    if uid not in ch["members"]:
        fail(404, "Subscriber not found.")
    if ch["members"][uid]["role"] == "owner":
        fail(422, "The channel owner cannot be changed here.")
    return uid

def h_channel_member_remove(r, cid, uid):
    ch = channel_of(r, cid, manage=True)
    del ch["members"][channel_target(ch, uid)]
    return {"status": "ok"}

def h_channel_member_role(r, cid, uid):
    ch = channel_of(r, cid, manage=True)
    role = text(r.body.get("role")).lower()
    if role not in ("admin", "subscriber"):
        fail(422, "Unknown role.")
    ch["members"][channel_target(ch, uid)]["role"] = role
    return {"status": "ok"}

def h_channel_mute(r, cid):
    ch = channel_of(r, cid)
    m = ch["members"].get(r.user["id"])
    if not m:
        fail(403, "Join the channel first.")
    m["muted"] = r.method == "POST"
    return {"status": "ok", "is_muted": m["muted"]}

def h_channel_read(r, cid):
    ch = channel_of(r, cid)
    m = ch["members"].get(r.user["id"])
    if m:
        m["last_read"] = max([p["id"] for p in ch["posts"]] or [0])
    return {"status": "ok"}

def h_post_create(r, cid):
    ch = channel_of(r, cid, manage=True)
    title = text(r.body.get("news_title"))
    body, files = files_from(r, required_body=not title)
    p = new_item(r.user["id"], body, files, title=title, comments_enabled=True, comments=[])
    ch["posts"].append(p)
    ch["members"][r.user["id"]]["last_read"] = p["id"]
    return {"status": "ok", "post": post_json(ch, p, r.user)}

def post_of(r, cid, pid, manage=False):
    ch = channel_of(r, cid, manage=manage)
    return ch, find_item(ch["posts"], pid, "Post")

def h_post_edit(r, cid, pid):
    ch, p = post_of(r, cid, pid, manage=True)
    b = r.body
    files = ([] if truthy(b.get("replace_attachments")) else p["files"]) + [
        store_media(f["name"], f["mime"], f["data"]) for f in r.files]
    if not text(b.get("body")) and not text(b.get("news_title")) and not files:
        fail(422, "The post is empty.")
    p.update(title=text(b.get("news_title")), body=text(b.get("body")), files=files, updated_at=now())
    if "comments_enabled" in b:
        p["comments_enabled"] = truthy(b["comments_enabled"])
    return {"status": "ok", "post": post_json(ch, p, r.user)}

def h_post_delete(r, cid, pid):
    ch, p = post_of(r, cid, pid, manage=True)
    ch["posts"].remove(p)
    if ch["pinned"] == p["id"]:
        ch["pinned"] = None
    return {"status": "ok"}

def h_post_refresh_media(r, cid, pid):
    ch, p = post_of(r, cid, pid, manage=True)
    if not p.get("source") or not p["files"]:
        fail(422, "This post has no imported media to refresh.")
    p["media_version"] = p.get("media_version", 0) + 1
    return {"status": "ok", "post": post_json(ch, p, r.user)}

def h_post_react(r, cid, pid):
    ch, p = post_of(r, cid, pid)
    if not ch["allow_reactions"] or not role_of(ch, r.user):
        fail(403, "Reactions are turned off in this channel.")
    add_reaction(p, r.user, text(r.body.get("emoji")))
    return {"status": "ok", "post": post_json(ch, p, r.user)}

def channel_pin_reply(ch, me, p):
    pinned = next((x for x in ch["posts"] if x["id"] == ch["pinned"]), None)
    chan = {"id": ch["id"]}
    if pinned:
        chan.update(pinned_post=post_json(ch, pinned, me), pinned_post_id=pinned["id"])
    return {"status": "ok", "post": post_json(ch, p, me) if p else None, "channel": chan}

def h_post_pin(r, cid, pid):
    ch, p = post_of(r, cid, pid, manage=True)
    ch["pinned"] = p["id"] if r.method == "POST" else (None if ch["pinned"] == p["id"] else ch["pinned"])
    return channel_pin_reply(ch, r.user, p)

def h_channel_pin(r, cid):
    ch = channel_of(r, cid, manage=True)
    pid = r.body.get("post_id") or r.body.get("pinned_post_id") or r.body.get("channel_post_id")
    p = find_item(ch["posts"], pid, "Post") if pid else None
    if r.method == "POST":
        if not p:
            fail(422, "Choose a post to pin.")
        ch["pinned"] = p["id"]
    elif not p or ch["pinned"] == p["id"]:
        ch["pinned"] = None
    return channel_pin_reply(ch, r.user, p)

def comment_json(ch, p, cm, me):
    author = S.users.get(cm["author"])
    reply = next((x for x in p["comments"] if x["id"] == cm.get("reply_to")), None)
    return {"": cm["id"], "id": cm["id"], "post_id": p["id"], "author": brief(author), "body": cm["body"],
            "created_at": cm["at"], "can_delete": cm["author"] == me["id"] or can_manage(ch, me),
            "attachments": [attachment_json(f) for f in cm["files"]], "reactions": reactions_json(cm["reactions"], me),
            "reply_to": {"": reply["id"], "id": reply["id"], "author": {"name": (S.users.get(reply["author"]) or {}).get("name", "")},
                         "body": reply["body"]} if reply else None}

def can_comment(ch, p, me):
    return ch["allow_comments"] and p["comments_enabled"] and role_of(ch, me) is not None

def h_comments(r, cid, pid):
    me = r.user
    ch, p = post_of(r, cid, pid)
    page, older = paginate(p["comments"], r.q, "before_comment_id", "around_comment_id", default_limit=40)
    return {"status": "ok", "comments": [comment_json(ch, p, c, me) for c in page],
            "pagination": {"has_older_comments": older, "oldest_comment_id": page[0]["id"] if page else None,
                           "newest_comment_id": page[-1]["id"] if page else None},
            "comments_count": len(p["comments"]), "can_comment": can_comment(ch, p, me)}

def h_comment_add(r, cid, pid):
    me = r.user
    ch, p = post_of(r, cid, pid)
    if not can_comment(ch, p, me):
        fail(403, "Comments are turned off for this post.")
    body, files = files_from(r)
    reply_to = r.body.get("reply_to_comment_id")
    cm = new_item(me["id"], body, files, reply_to=find_item(p["comments"], reply_to, "Comment")["id"] if text(reply_to) else None)
    p["comments"].append(cm)
    return {"status": "ok", "comment": comment_json(ch, p, cm, me), "comments_count": len(p["comments"])}

def h_comment_delete(r, cid, pid, cmid):
    ch, p = post_of(r, cid, pid)
    cm = find_item(p["comments"], cmid, "Comment")
    if cm["author"] != r.user["id"] and not can_manage(ch, r.user):
        fail(403, "You can delete only your own comments.")
    p["comments"].remove(cm)
    return {"status": "ok", "comments_count": len(p["comments"])}

def h_comment_react(r, cid, pid, cmid):
    ch, p = post_of(r, cid, pid)
    cm = find_item(p["comments"], cmid, "Comment")
    add_reaction(cm, r.user, text(r.body.get("emoji")))
    return {"status": "ok", "comment": comment_json(ch, p, cm, r.user)}

def h_channel_search(r, cid):
    me, ch = r.user, channel_of(r, cid)
    return search_reply(ch["posts"], r.q, lambda p, q: {
        "message_id": p["id"], "author": {"name": (S.users.get(p["author"]) or {}).get("name", ch["title"])},
        "sent_by_me": False, "excerpt": excerpt(p["body"] or p.get("title", ""), q), "body": p["body"], "created_at": p["at"]})

# ---------------------------------------------------------------- companies and tariffs

PLANS = [
    {"id": "start", "name": "Start", "description": "One company with its offers, tasks and a bot.",
     "company_count": 1, "bot_count": 1, "offer_count": 10, "price": 990},
    {"id": "business", "name": "Business", "description": "Several companies, more bots and offers.",
     "company_count": 3, "bot_count": 5, "offer_count": 50, "price": 2490},
]
PERIODS = [("monthly", "1 month", 1, 1.0), ("yearly", "12 months", 12, 10.0)]

def tariff(u):
    t = u.get("tariff") or {}
    plan = next((p for p in PLANS if p["id"] == t.get("plan")), PLANS[0])
    return (plan if t.get("active") else None), t

def company_access(u):
    plan, t = tariff(u)
    owned = [c for c in S.companies.values() if c["owner"] == u["id"]]
    limit = int(t.get("company_limit") or plan["company_count"]) if plan else 0
    can = bool(plan) and len(owned) < limit
    return {"has_active_company_tariff": bool(plan), "company_module_available": bool(plan), "company_limit": limit,
            "company_used": len(owned), "can_create_company": can,
            "create_company_url": f"{PUBLIC}/companies/create" if can else "", "tariffs_url": f"{PUBLIC}/company-tariffs",
            "owned_company_id": owned[0]["id"] if owned else None, "owned_company_name": owned[0]["name"] if owned else None,
            "current_plan": plan["name"] if plan else ""}

def plan_json(plan, u):
    current, _ = tariff(u)
    periods = []
    for key, label, months, factor in PERIODS:
        price = int(plan["price"] * factor)
        checkout = f"{PUBLIC}/company-tariffs/checkout?" + urlencode({"plan": plan["id"], "period": key})
        periods.append({"key": key, "label": label, "months": months, "price": price, "price_label": f"{price} \u20bd",
                        "checkout_url": checkout, "action_type": "checkout", "action_label": "",
                        "action_url": checkout, "payment_note": "Payments are not accepted by this local server."})
    if plan["id"] == "start":
        periods.append({"key": "trial", "label": "Trial", "months": 1, "price": 0, "price_label": "0 \u20bd",
                        "action_type": "promo_create_company", "action_label": "",
                        "payment_note": "The trial is activated by the server when promotions are available."})
    return {"id": plan["id"], "name": plan["name"], "description": plan["description"], "badge": "",
            "line_name": "Companies", "price_monthly": plan["price"], "price_monthly_label": f"{plan['price']} \u20bd",
            "selected_period": "monthly", "selected_period_label": "1 month", "selected_price": plan["price"],
            "selected_price_label": f"{plan['price']} \u20bd", "company_count": plan["company_count"],
            "bot_count": plan["bot_count"], "offer_count": plan["offer_count"], "periods": periods,
            "can_checkout": True, "is_current": current is not None and current["id"] == plan["id"],
            "checkout_url": periods[0]["checkout_url"], "action_type": "checkout",
            # the current plan's own way to add a company while a slot is free
            "company_create_url": company_access(u)["create_company_url"] if current is plan else ""}

def h_tariffs(r):
    return {"status": "ok", "access": company_access(r.user), "plans": [plan_json(p, r.user) for p in PLANS]}

def h_activate_promo(r, plan_id):
    if not any(p["id"] == plan_id for p in PLANS):
        fail(404, "Tariff not found.")
    fail(403, "Promo activation is not available on this server.")

def member_of(co, uid):
    return next((m for m in co["members"] if m["user_id"] == uid), None)

def company_of(r, cid, manage=False):
    co = S.companies.get(as_int(cid, "Company"))
    m = co and member_of(co, r.user["id"])
    if not m:
        fail(404, "Company not found.")
    if manage and not (m["is_admin"] or co["owner"] == r.user["id"]):
        fail(403, "Only the company owner or an admin can do this.")
    return co

def company_member_json(m):
    u = S.users.get(m["user_id"])
    return {"id": m["id"], "user_id": m["user_id"], "role": m["role"], "job_title": m["job_title"],
            "department_name": m["department_name"], "is_admin": m["is_admin"], "user": profile(u) if u else None}

def offer_json(o):
    return {"id": o["id"], "title": o["title"], "description": o["description"], "image_url": media_url(o["image"]),
            "price_amount": o["price_amount"], "price_currency": o["price_currency"], "cta_label": o["cta_label"],
            "cta_url": o["cta_url"], "sort_order": o["sort_order"]}

def task_msg_json(t, m, me):
    c = {"members": [], "last_read": t["last_read"], "admin": None}
    return dict(conv_msg_json(c, m, me), is_read=True)

def task_json(co, t, me):
    msgs = t["messages"]
    last = msgs[-1] if msgs else None
    assignee = S.users.get(t["assignee"])
    return {"id": t["id"], "title": t["title"], "subtitle": t["task_type_label"], "description": t["description"],
            "status": t["status"], "status_label": t["status_label"], "priority": t["priority"],
            "priority_label": t["priority_label"], "task_type_label": t["task_type_label"], "assignee": brief(assignee),
            "last_message_preview": preview_text(last), "last_message_at": last["at"] if last else None,
            "messages_count": len(msgs), "can_open": True, "created_at": t["created_at"],
            "updated_at": last["at"] if last else t["created_at"],
            "unread_count": len([m for m in msgs if m["author"] != me["id"] and m["id"] > t["last_read"].get(me["id"], 0)])}

def company_json(co, me):
    groups = [c for c in S.convs.values() if c["company_id"] == co["id"] and c["type"] == "group"]
    chans = [c for c in S.channels.values() if c["company_id"] == co["id"]]
    mine = member_of(co, me["id"]) or {}
    owner = S.users.get(co["owner"])
    return {"id": co["id"], "name": co["name"], "slug": co["slug"], "legal_name": co["legal_name"], "inn": co["inn"],
            "description": co["description"], "logo_url": media_url(co["logo"]), "accent_emoji": co["accent_emoji"],
            "address_line": co["address_line"], "address_latitude": co["lat"], "address_longitude": co["lon"],
            "working_hours": co["working_hours"], "requisites": co["requisites"], "is_owner": co["owner"] == me["id"],
            "my_position": {"job_title": mine.get("job_title", ""), "department_name": mine.get("department_name", ""),
                            "is_admin": bool(mine.get("is_admin"))},
            "owner": profile(owner) if owner else None,
            "counts": {"members": len(co["members"]), "groups": len(groups), "channels": len(chans),
                       "tasks": len(co["tasks"]), "offers": len(co["offers"])},
            "members": [company_member_json(m) for m in co["members"]],
            "groups": [{"id": g["id"], "title": g["title"], "avatar_url": media_url(g["avatar"]), "member_count": len(g["members"]),
                        "can_open": me["id"] in g["members"], "last_message_preview": preview_text(g["messages"][-1] if g["messages"] else None)}
                       for g in groups],
            "channels": [{"id": c["id"], "title": c["title"], "description": c["description"], "avatar_url": media_url(c["avatar"]),
                          "subscribers_count": len(c["members"]), "can_open": role_of(c, me) is not None or c["is_public"],
                          "last_post_preview": preview_text(c["posts"][-1] if c["posts"] else None)} for c in chans],
            "tasks": [task_json(co, t, me) for t in co["tasks"]],
            "offers": [offer_json(o) for o in sorted(co["offers"], key=lambda o: o["sort_order"])]}

def h_companies(r):
    me = r.user
    mine = [co for co in S.companies.values() if member_of(co, me["id"])]
    items = [company_json(co, me) for co in mine]
    return {"status": "ok", "companies": items, "summary": {
        "total_companies": len(mine), "owned_companies": len([c for c in mine if c["owner"] == me["id"]]),
        "member_companies": len([c for c in mine if c["owner"] != me["id"]]),
        "total_groups": sum(i["counts"]["groups"] for i in items), "total_channels": sum(i["counts"]["channels"] for i in items),
        "total_offers": sum(i["counts"]["offers"] for i in items), "access": company_access(me)}}

def make_company(owner, name, **fields):
    co = {"id": S.next_id(), "name": name, "slug": re.sub(r"[^a-z0-9]+", "-", name.lower()).strip("-"),
          "legal_name": "", "inn": "", "description": "", "logo": None, "accent_emoji": "", "address_line": "",
          "lat": None, "lon": None, "working_hours": "", "requisites": "", "owner": owner["id"], "members": [],
          "offers": [], "tasks": [], "created_at": now()}
    co.update(fields)
    co["members"].append({"id": S.next_id(), "user_id": owner["id"], "role": "owner", "job_title": "Owner",
                          "department_name": "", "is_admin": True})
    S.companies[co["id"]] = co
    return co

def company_fields(b):
    out = {"name": text(b.get("name"))}
    if not out["name"]:
        fail(422, "Enter the company name.")
    inn = text(b.get("inn"))
    if inn and not re.fullmatch(r"\d{10}|\d{12}", inn):
        fail(422, "The INN must have 10 or 12 digits.")
    out.update(inn=inn, legal_name=text(b.get("legal_name")), description=text(b.get("description")),
               address_line=text(b.get("address_line")), working_hours=text(b.get("working_hours_text")),
               requisites=text(b.get("requisites_text")))
    return out

def h_company_create(r):
    if not company_access(r.user)["can_create_company"]:
        fail(403, "Creating a company needs an active company tariff.")
    co = make_company(r.user, **company_fields(r.body))
    if r.files:
        co["logo"] = store_media(r.files[0]["name"], r.files[0]["mime"], r.files[0]["data"])
    return {"status": "ok", "company": company_json(co, r.user)}

def h_company_update(r, cid):
    co = company_of(r, cid, manage=True)
    co.update(company_fields(r.body))
    if r.files:
        co["logo"] = store_media(r.files[0]["name"], r.files[0]["mime"], r.files[0]["data"])
    return {"status": "ok", "company": company_json(co, r.user)}

def h_offer_save(r, cid, oid=None):
    co, b = company_of(r, cid, manage=True), r.body
    o = find_item(co["offers"], oid, "Offer") if oid else {"id": S.next_id(), "image": None, "sort_order": len(co["offers"])}
    title = text(b.get("title"))
    if not title:
        fail(422, "Enter the offer title.")
    o.update(title=title, description=text(b.get("description")), price_amount=text(b.get("price_amount")),
             price_currency=text(b.get("price_currency")), cta_label=text(b.get("cta_label")), cta_url=text(b.get("cta_url")))
    if r.files:
        o["image"] = store_media(r.files[0]["name"], r.files[0]["mime"], r.files[0]["data"])
    if not oid:
        co["offers"].append(o)
    return {"status": "ok", "offer": offer_json(o)}

def join_company(co, u, job_title="", department=""):
    co["members"].append({"id": S.next_id(), "user_id": u["id"], "role": "employee", "job_title": job_title,
                          "department_name": department, "is_admin": False})
    for g in S.convs.values():
        if g["company_id"] == co["id"] and g["type"] == "group" and u["id"] not in g["members"]:
            g["members"].append(u["id"])
            g["joined"][u["id"]] = now()
    for ch in S.channels.values():
        if ch["company_id"] == co["id"]:
            add_channel_member(ch, u["id"])

def h_company_invite(r, cid):
    co = company_of(r, cid, manage=True)
    query = text(r.body.get("query"))
    if not query:
        fail(422, "Enter an e-mail, phone or username.")
    u = find_user(query)
    if not u or u["bot"]:
        msg = f"Nobody with {query} uses the app yet. Send them the install link."
        return {"status": "ok", "user_found": False, "already_member": False, "message": msg,
                "install_url": f"{PUBLIC}/app", "install_message": f"Join {co['name']} in the app: {PUBLIC}/app"}
    m = member_of(co, u["id"])
    if m:
        return {"status": "ok", "user_found": True, "already_member": True, "message": f"{u['name']} is already a member.",
                "member": company_member_json(m)}
    join_company(co, u)
    return {"status": "ok", "user_found": True, "already_member": False, "message": f"{u['name']} joined {co['name']}.",
            "member": company_member_json(member_of(co, u["id"]))}

def h_company_member_remove(r, cid, mid):
    co = company_of(r, cid, manage=True)
    mid = as_int(mid, "Member")
    m = next((m for m in co["members"] if mid in (m["id"], m["user_id"])), None)
    if not m:
        fail(404, "Member not found.")
    if m["user_id"] == co["owner"]:
        fail(422, "The owner cannot be removed.")
    co["members"].remove(m)
    for g in S.convs.values():
        if g["company_id"] == co["id"] and m["user_id"] in g["members"] and g["admin"] != m["user_id"]:
            g["members"].remove(m["user_id"])
    for ch in S.channels.values():
        if ch["company_id"] == co["id"] and ch["members"].get(m["user_id"], {}).get("role") not in (None, "owner"):
            del ch["members"][m["user_id"]]
    return {"status": "ok"}

def task_of(r, cid, tid):
    co = company_of(r, cid)
    return co, find_item(co["tasks"], tid, "Task")

def h_task_open(r, cid, tid):
    me = r.user
    co, t = task_of(r, cid, tid)
    page, older = paginate(t["messages"], r.q, "before_message_id", "around_message_id")
    if not r.q.get("before_message_id") and t["messages"]:
        t["last_read"][me["id"]] = t["messages"][-1]["id"]
    conv = dict(task_json(co, t, me), company={"id": co["id"], "name": co["name"]},
                subtitle=" - ".join(x for x in (co["name"], t["status_label"]) if x))
    return {"status": "ok", "conversation": conv, "messages": [task_msg_json(t, m, me) for m in page],
            "pagination": {"has_older_messages": older, "oldest_message_id": page[0]["id"] if page else None}}

def h_task_send(r, cid, tid):
    me = r.user
    co, t = task_of(r, cid, tid)
    body, files = files_from(r, required_body=not text(r.body.get("news_title")))
    title = text(r.body.get("news_title"))
    m = new_item(me["id"], f"{title}\n{body}".strip() if title else body, files)
    t["messages"].append(m)
    t["last_read"][me["id"]] = m["id"]
    return {"status": "ok", "message": task_msg_json(t, m, me)}

def h_task_search(r, cid, tid):
    me = r.user
    co, t = task_of(r, cid, tid)
    return search_reply(t["messages"], r.q, lambda m, q: msg_result(m, q, me, (S.users.get(m["author"]) or {}).get("name", "")))

# ---------------------------------------------------------------- bots

def bot_module(u):
    plan, t = tariff(u)
    used = len([b for b in S.users.values() if b["bot"] and b["bot"]["owner"] == u["id"]])
    limit = int(t.get("bot_limit") or plan["bot_count"]) if plan else 0
    return {"available": bool(plan), "can_create": bool(plan) and used < limit, "limit": limit, "used": used,
            "remaining": max(0, limit - used), "current_plan": plan["name"] if plan else "",
            "reason": "" if plan else "Bots need an active company tariff."}

def bot_json(b, me):
    bot = b["bot"]
    conv = find_direct(me["id"], b["id"], None)
    base = f"{PUBLIC}/api/bot/{bot['api_token']}"
    return {"id": b["id"], "user_id": b["id"], "name": b["name"], "username": b["username"],
            "avatar_url": media_url(b["avatar"]), "is_active": bot["is_active"],
            "is_operational": bot["is_active"] and bot_module(me)["available"], "tariff_blocked": not bot_module(me)["available"],
            "group_enabled": bot["group_enabled"], "api_enabled": bot["api_enabled"], "api_token": bot["api_token"],
            "api_base_url": f"{PUBLIC}/api/bot", "welcome_message": bot["welcome_message"],
            "fallback_message": bot["fallback_message"], "commands_text": bot["commands_text"],
            "limit_access": bot["limit_access"], "allowed_user_ids": bot["allowed_user_ids"],
            "direct_conversation_id": conv["id"] if conv else None, "created_at": b["created_at"],
            "updated_at": bot["updated_at"],
            "api_methods": [{"name": n, "method": m, "url": f"{base}/{n}"} for n, m in
                            (("getMe", "GET"), ("getUpdates", "GET"), ("sendMessage", "POST"))] if bot["api_enabled"] else []}

def h_bots(r):
    me = r.user
    bots = [b for b in S.users.values() if b["bot"] and b["bot"]["owner"] == me["id"]]
    users = [u for u in S.users.values() if not u["bot"] and u is not me]
    return {"status": "ok", "module": bot_module(me), "bots": [bot_json(b, me) for b in bots],
            "selectable_users": [{"id": u["id"], "name": u["name"], "email": u["email"], "username": u["username"],
                                  "phone": u["phone"], "avatar_url": media_url(u["avatar"]), "status_label": u["status_label"]}
                                 for u in users]}

def bot_fields(b, target=None):
    name, username = text(b.get("name")), text(b.get("username")).removeprefix("@")
    if not name:
        fail(422, "Enter the bot name.")
    other = find_user(username) if username else None
    if not re.fullmatch(r"[A-Za-z0-9._-]+", username) or (other and other is not target):
        fail(422, "The bot username is taken or invalid.")
    return name, username, {"welcome_message": text(b.get("welcome_message")), "fallback_message": text(b.get("fallback_message")),
                            "commands_text": text(b.get("commands_text")), "is_active": truthy(b.get("is_active", True)),
                            "group_enabled": truthy(b.get("group_enabled")), "api_enabled": truthy(b.get("api_enabled")),
                            "limit_access": truthy(b.get("limit_access")), "allowed_user_ids": int_list(b.get("allowed_user_ids")),
                            "updated_at": now()}

def bot_of(r, bid):
    b = S.users.get(as_int(bid, "Bot"))
    if not b or not b["bot"] or b["bot"]["owner"] != r.user["id"]:
        fail(404, "Bot not found.")
    if not bot_module(r.user)["available"]:
        fail(403, bot_module(r.user)["reason"])
    return b

def h_bot_create(r):
    if not bot_module(r.user)["can_create"]:
        fail(403, bot_module(r.user)["reason"] or "The bot limit of your tariff is reached.")
    name, username, fields = bot_fields(r.body)
    b = make_user(f"{username.lower()}@bots.service.example", name, None, username,
                  bot=dict(fields, owner=r.user["id"], api_token=secrets.token_hex(20)))
    return {"status": "ok", "module": bot_module(r.user), "bot": bot_json(b, r.user), "message": "Bot created."}

def h_bot_update(r, bid):
    b = bot_of(r, bid)
    name, username, fields = bot_fields(r.body, b)
    b.update(name=name, username=username)
    b["bot"].update(fields)
    return {"status": "ok", "module": bot_module(r.user), "bot": bot_json(b, r.user), "message": "Bot saved."}

def h_bot_token(r, bid):
    b = bot_of(r, bid)
    b["bot"]["api_token"], b["bot"]["updated_at"] = secrets.token_hex(20), now()
    return {"status": "ok", "module": bot_module(r.user), "bot": bot_json(b, r.user), "message": "A new token was issued."}

# ---------------------------------------------------------------- calls

def call_json(c, me):
    if c["status"] == "ringing" and now() - c["started_at"] > RING_TIMEOUT:
        set_call_status(c, "missed", None)
    dur = int((c["ended_at"] - c["answered_at"]).total_seconds()) if c["answered_at"] and c["ended_at"] else (
        int((now() - c["answered_at"]).total_seconds()) if c["answered_at"] else 0)
    callee = {"accepted": "joined", "ringing": "ringing"}.get(c["status"], "left")
    return {"id": c["id"], "provider": c["provider"], "media_type": c["media_type"], "conversation_type": "direct",
            "conversation_id": c["conv"], "caller_user_id": c["caller"], "callee_user_id": c["callee"],
            "status": c["status"], "started_at": c["started_at"], "answered_at": c["answered_at"],
            "ended_at": c["ended_at"], "duration_seconds": dur, "is_current_user_caller": c["caller"] == me["id"],
            "client_call_id": c["client_call_id"],
            "participants": [{"user_id": c["caller"], "role": "caller", "status": "joined" if c["status"] in ACTIVE_CALL else "left"},
                             {"user_id": c["callee"], "role": "callee", "status": callee}],
            "caller": brief(S.users.get(c["caller"])), "callee": brief(S.users.get(c["callee"]))}

def call_event(c, kind, sender, recipient, payload, signal_type=None):
    c["events"].append({"id": S.next_id(), "event_type": kind, "signal_type": signal_type, "sender_user_id": sender,
                        "recipient_user_id": recipient, "payload": payload, "created_at": now()})

def set_call_status(c, status, actor):
    c["status"] = status
    if status == "accepted":
        c["answered_at"] = now()
    else:
        c["ended_at"] = now()
    for uid in (c["caller"], c["callee"]):
        if uid != actor:
            call_event(c, "status", actor, uid, {"status": status})

def h_call_start(r, cid):
    me, conv = r.user, conv_of(r, cid)
    other = other_member(conv, me) if conv["type"] == "direct" else None
    if not other:
        fail(422, "Calls are available in direct chats only.")
    if other["bot"]:
        fail(422, "Bots cannot take calls.")
    for c in S.calls.values():
        if {c["caller"], c["callee"]} & {me["id"], other["id"]} and call_json(c, me)["status"] in ACTIVE_CALL:
            # A call of this chat is joined (status conflict); one in another chat makes the line busy.
            if c["conv"] == conv["id"]:
                return {"status": "conflict", "message": "A call is already in progress.", "call": call_json(c, me), "ice_servers": []}
            fail(409, "You or the other user already have an active call in another chat.")
    c = {"id": S.next_id(), "conv": conv["id"], "caller": me["id"], "callee": other["id"], "status": "ringing",
         "started_at": now(), "answered_at": None, "ended_at": None, "events": [],
         "media_type": text(r.body.get("media_type")) or "audio", "provider": text(r.body.get("provider")) or "p2p",
         "client_call_id": text(r.body.get("client_call_id"))}
    S.calls[c["id"]] = c
    call_event(c, "status", me["id"], other["id"], {"status": "ringing"})
    log(f"call {c['id']}: {me['email']} -> {other['email']}")
    return {"status": "ok", "call": call_json(c, me), "ice_servers": []}

def call_of(r, cid):
    c = S.calls.get(as_int(cid, "Call"))
    if not c or r.user["id"] not in (c["caller"], c["callee"]):
        fail(404, "Call not found.")
    return c

def h_calls_active(r):
    me = r.user
    calls = [call_json(c, me) for c in S.calls.values() if me["id"] in (c["caller"], c["callee"])]
    return {"status": "ok", "calls": [c for c in calls if c["status"] in ACTIVE_CALL]}

def h_call_get(r, cid):
    me, c = r.user, call_of(r, cid)
    after = int(r.q.get("after_event_id") or 0) if (r.q.get("after_event_id") or "0").isdigit() else 0
    call = call_json(c, me)
    # The call's event log as it concerns me: sent to me or by me (the app skips its own).
    events = [e for e in c["events"] if e["id"] > after and me["id"] in (e["recipient_user_id"], e["sender_user_id"])]
    return {"status": "ok", "call": call, "events": events, "ice_servers": []}

def h_call_action(r, cid, action):
    me, c = r.user, call_of(r, cid)
    status = call_json(c, me)["status"]
    rules = {"accept": ("callee", ("ringing",), "accepted"), "reject": ("callee", ("ringing",), "rejected"),
             "cancel": ("caller", ("ringing",), "cancelled"), "end": (None, ACTIVE_CALL, "ended")}
    who, allowed, target = rules[action]
    if who and c[who] != me["id"]:
        fail(403, f"Only the {who} can {action} this call.")
    if status not in allowed:
        if action in ("end", "cancel", "reject") and status not in ACTIVE_CALL:
            return {"status": "ok", "call": call_json(c, me)}
        fail(422, f"The call is already {status}.")
    set_call_status(c, target, me["id"])
    return {"status": "ok", "call": call_json(c, me)}

def h_call_signal(r, cid):
    me, c = r.user, call_of(r, cid)
    signal_type = text(r.body.get("signal_type"))
    if signal_type not in ("offer", "answer", "ice_candidate"):
        fail(422, "Unknown signal type.")
    if call_json(c, me)["status"] not in ACTIVE_CALL:
        fail(422, "The call is over.")
    other = c["callee"] if c["caller"] == me["id"] else c["caller"]
    payload = r.body.get("payload")
    call_event(c, "signal", me["id"], other, payload if isinstance(payload, dict) else {"value": payload}, signal_type)
    return {"status": "ok", "event_id": c["events"][-1]["id"]}

# ---------------------------------------------------------------- family (FluxsFamilyApi)

FAMILY_STATUS = {"active": "Геолокация передаётся", "awaiting_signal": "Ожидание сигнала",
                 "no_permission": "Нет разрешения на геолокацию", "location_off": "Геолокация выключена",
                 "app_deleted": "Приложение удалено или не запускалось 7 дней"}
PROVIDERS = {"gps": "GPS", "network": "Сеть", "fused": "Fused", "passive": "Passive"}

def human(dt):
    return dt.strftime("%d.%m.%Y %H:%M") if dt else ""

def number(v):
    return v if isinstance(v, (int, float)) and not isinstance(v, bool) else None

def point_json(p):
    fix = p["lat"] is not None and p["lon"] is not None
    return {"id": p["id"], "recorded_at": p["at"], "recorded_at_human": human(p["at"]), "status": p["status"],
            "status_label": FAMILY_STATUS[p["status"]], "latitude": p["lat"], "longitude": p["lon"],
            "coordinates_label": f"{p['lat']:.5f}, {p['lon']:.5f}" if fix else "",
            "accuracy_meters": round(p["acc"]) if p["acc"] is not None else None, "provider_label": PROVIDERS.get(p["provider"], "")}

def monitoring_json(link):
    reports = link["reports"]
    last = reports[-1] if reports and link["status"] == "active" else None
    fix = next((p for p in reversed(reports) if p["lat"] is not None), None) if last else None
    status = "awaiting_signal" if not last else "app_deleted" if now() - last["at"] > timedelta(days=7) else last["status"]
    return {"status": status, "status_label": FAMILY_STATUS[status],
            "accuracy_label": f"Точность ±{round(last['acc'])} м" if last and last["acc"] is not None else "",
            "battery_label": f"Заряд {last['battery']}%" if last and last["battery"] is not None else "",
            "last_seen_label": f"Обновлено {human(last['at'])}" if last else "",
            "provider_label": PROVIDERS.get(last["provider"], "") if last else "",
            "open_external_url": f"https://yandex.ru/maps/?pt={fix['lon']},{fix['lat']}&z=16&l=map" if fix else None,
            "latitude": fix["lat"] if fix else None, "longitude": fix["lon"] if fix else None,
            "recorded_at": last["at"] if last else "", "recorded_at_human": human(last["at"]) if last else ""}

def link_json(link, me, points=False):
    person = lambda u: {"id": u["id"], "name": u["name"], "email": u["email"]} if u else None
    today = now().date()
    reports = link["reports"]
    return {"id": link["id"], "status": link["status"], "is_parent_view": link["parent"] == me["id"],
            "child": person(S.users.get(link["child"])), "parent": person(S.users.get(link["parent"])),
            "map_web_api_key": S.map_web_api_key, "monitoring": monitoring_json(link), "created_at": link["created_at"],
            "history": [point_json(p) for p in reversed(reports[-50:])] if points else [],
            "route_today": [point_json(p) for p in reports if points and p["lat"] is not None and p["at"].date() == today]}

def h_family(r):
    me, links = r.user, list(S.family_links.values())
    return {"status": "ok", "parent_links": [link_json(l, me) for l in links if l["parent"] == me["id"]],
            "pending_child_invites": [link_json(l, me) for l in links if l["child"] == me["id"] and l["status"] == "pending"],
            "child_links": [link_json(l, me) for l in links if l["child"] == me["id"] and l["status"] == "active"]}

def make_family_link(parent_id, child_id, status="pending"):
    link = {"id": S.next_id(), "parent": parent_id, "child": child_id, "status": status, "reports": [], "created_at": now()}
    S.family_links[link["id"]] = link
    return link

def h_family_create(r):
    me, email = r.user, text(r.body.get("child_email")).lower()
    if not email:
        fail(422, "Enter the child's e-mail.")
    child = next((u for u in S.users.values() if u["email"] == email and not u["bot"]), None)
    if not child:
        fail(404, "No user with this e-mail.")
    if child is me:
        fail(422, "You cannot add yourself.")
    if any(l["parent"] == me["id"] and l["child"] == child["id"] for l in S.family_links.values()):
        fail(422, "This child is already linked or invited.")
    return {"status": "ok", "link": link_json(make_family_link(me["id"], child["id"]), me)}

def family_link_of(r, lid):
    link = S.family_links.get(as_int(lid, "Link"))
    if not link:
        fail(404, "Link not found.")
    if r.user["id"] not in (link["parent"], link["child"]):
        fail(403, "This link belongs to other users.")
    return link

def h_family_accept(r, lid):
    link = family_link_of(r, lid)
    if link["child"] != r.user["id"] or link["status"] != "pending":
        fail(403, "Only the invited child can accept a pending link.")
    link["status"] = "active"
    return {"status": "ok", "link": link_json(link, r.user)}

def h_family_revoke(r, lid):
    del S.family_links[family_link_of(r, lid)["id"]]
    return {"status": "ok"}

def h_family_location(r, lid):
    return {"status": "ok", "link": link_json(family_link_of(r, lid), r.user, points=True)}

def h_family_report(r):
    b = r.body
    status = text(b.get("status"))
    if status not in ("active", "no_permission", "location_off"):
        fail(422, "Unknown location status.")
    lat, lon = number(b.get("latitude")), number(b.get("longitude"))
    if status == "active" and (lat is None or lon is None or not (-90 <= lat <= 90 and -180 <= lon <= 180)):
        fail(422, "The location has no valid coordinates.")
    try:
        at = datetime.fromisoformat(text(b.get("recorded_at"))).astimezone().replace(microsecond=0)
    except ValueError:
        at = now()
    links = [l for l in S.family_links.values() if l["child"] == r.user["id"] and l["status"] == "active"]
    for link in links:
        link["reports"].append({"id": S.next_id(), "at": at, "status": status, "lat": lat if status == "active" else None,
                                "lon": lon if status == "active" else None, "acc": number(b.get("accuracy_meters")),
                                "provider": text(b.get("provider")).lower(), "battery": number(b.get("battery_level"))})
        link["reports"].sort(key=lambda p: p["at"])
    return {"status": "ok", "links_updated": len(links)}

# ---------------------------------------------------------------- routing

ROUTES = [
    ("POST", "/login", h_login, False),
    ("POST", "/register", h_register, False),
    ("POST", "/register/verify", h_register_verify, False),
    ("POST", "/register/resend-code", h_register_resend, False),
    ("POST", "/device-tokens", h_device_token, True),
    ("GET", "/profile", h_profile, True),
    ("POST", "/profile", h_profile_update, True),
    ("POST", "/profile/password", h_password, True),
    ("POST", "/link-preview", h_link_preview, True),
    ("GET", "/users", h_users, True),
    ("POST", "/address-book/sync", h_address_book, True),
    ("GET", "/direct-conversations", h_direct_list, True),
    ("POST", "/direct-conversations", h_direct_create, True),
    ("GET", "/direct-conversations/{cid}", h_direct_open, True),
    ("DELETE", "/direct-conversations/{cid}", h_direct_delete, True),
    ("POST", "/direct-conversations/{cid}/messages", h_direct_send, True),
    ("DELETE", "/direct-conversations/{cid}/messages/{mid}", h_direct_message_delete, True),
    ("POST", "/direct-conversations/{cid}/messages/{mid}/reactions", h_direct_react, True),
    ("POST|DELETE", "/direct-conversations/{cid}/messages/{mid}/pin", h_direct_pin, True),
    ("POST", "/direct-conversations/{cid}/read", h_direct_read, True),
    ("GET", "/direct-conversations/{cid}/search", h_direct_search, True),
    ("POST", "/direct-conversations/{cid}/calls", h_call_start, True),
    ("POST", "/direct-groups", h_group_create, True),
    ("POST", "/direct-conversations/{cid}/group", h_group_update, True),
    ("DELETE", "/direct-conversations/{cid}/group", h_group_delete, True),
    ("POST", "/direct-conversations/{cid}/group/members", h_group_members_add, True),
    ("DELETE", "/direct-conversations/{cid}/group/members/{uid}", h_group_member_remove, True),
    ("POST", "/direct-conversations/{cid}/group/admin", h_group_admin, True),
    ("GET", "/site-chats", h_site_list, True),
    ("GET", "/site-chats/{cid}", h_site_open, True),
    ("DELETE", "/site-chats/{cid}", h_site_delete, True),
    ("POST", "/site-chats/{cid}/reply", h_site_reply, True),
    ("DELETE", "/site-chats/{cid}/messages/{mid}", h_site_message_delete, True),
    ("POST", "/site-chats/{cid}/messages/{mid}/reactions", h_site_react, True),
    ("POST|DELETE", "/site-chats/{cid}/messages/{mid}/pin", h_site_pin, True),
    ("POST", "/site-chats/{cid}/read", h_site_read, True),
    ("GET", "/site-chats/{cid}/search", h_site_search, True),
    ("GET", "/channels", h_channels, True),
    ("POST", "/channels", h_channel_create, True),
    ("GET", "/channels/public", h_channels_public, True),
    ("POST", "/channels/join-by-invite", h_join_by_invite, True),
    ("GET", "/channels/{cid}", h_channel_open, True),
    ("POST", "/channels/{cid}", h_channel_update, True),
    ("POST", "/channels/{cid}/join", h_channel_join, True),
    ("DELETE", "/channels/{cid}/leave", h_channel_leave, True),
    ("GET|POST|DELETE", "/channels/{cid}/invite-link", h_invite_link, True),
    ("POST", "/channels/{cid}/members", h_channel_members_add, True),
    ("DELETE", "/channels/{cid}/members/{uid}", h_channel_member_remove, True),
    ("POST", "/channels/{cid}/members/{uid}/role", h_channel_member_role, True),
    ("POST|DELETE", "/channels/{cid}/mute", h_channel_mute, True),
    ("POST", "/channels/{cid}/read", h_channel_read, True),
    ("GET", "/channels/{cid}/search", h_channel_search, True),
    ("POST|DELETE", "/channels/{cid}/pin", h_channel_pin, True),
    ("POST", "/channels/{cid}/posts", h_post_create, True),
    ("POST", "/channels/{cid}/posts/{pid}", h_post_edit, True),
    ("DELETE", "/channels/{cid}/posts/{pid}", h_post_delete, True),
    ("POST", "/channels/{cid}/posts/{pid}/refresh-telegram-media", h_post_refresh_media, True),
    ("POST", "/channels/{cid}/posts/{pid}/reactions", h_post_react, True),
    ("POST|DELETE", "/channels/{cid}/posts/{pid}/pin", h_post_pin, True),
    ("GET", "/channels/{cid}/posts/{pid}/comments", h_comments, True),
    ("POST", "/channels/{cid}/posts/{pid}/comments", h_comment_add, True),
    ("DELETE", "/channels/{cid}/posts/{pid}/comments/{cmid}", h_comment_delete, True),
    ("POST", "/channels/{cid}/posts/{pid}/comments/{cmid}/reactions", h_comment_react, True),
    ("GET", "/companies", h_companies, True),
    ("POST", "/companies", h_company_create, True),
    ("POST", "/companies/{cid}", h_company_update, True),
    ("POST", "/companies/{cid}/offers", h_offer_save, True),
    ("POST", "/companies/{cid}/offers/{oid}", h_offer_save, True),
    ("POST", "/companies/{cid}/invite", h_company_invite, True),
    ("DELETE", "/companies/{cid}/members/{mid}", h_company_member_remove, True),
    ("GET", "/companies/{cid}/tasks/{tid}", h_task_open, True),
    ("POST", "/companies/{cid}/tasks/{tid}/messages", h_task_send, True),
    ("GET", "/companies/{cid}/tasks/{tid}/search", h_task_search, True),
    ("GET", "/company-tariffs", h_tariffs, True),
    ("POST", "/company-tariffs/{plan_id}/activate-promo", h_activate_promo, True),
    ("GET", "/bots", h_bots, True),
    ("POST", "/bots", h_bot_create, True),
    ("POST", "/bots/{bid}", h_bot_update, True),
    ("POST", "/bots/{bid}/regenerate-token", h_bot_token, True),
    ("GET", "/calls/active", h_calls_active, True),
    ("GET", "/calls/{cid}", h_call_get, True),
    ("POST", "/calls/{cid}/{action:accept|reject|cancel|end}", h_call_action, True),
    ("POST", "/calls/{cid}/signal", h_call_signal, True),
    ("GET", "/family", h_family, True),
    ("POST", "/family/links", h_family_create, True),
    ("POST", "/family/links/{lid}/accept", h_family_accept, True),
    ("DELETE", "/family/links/{lid}", h_family_revoke, True),
    ("GET", "/family/links/{lid}/location", h_family_location, True),
    ("POST", "/family/location", h_family_report, True),
]

def compile_routes(routes):
    out = []
    for methods, template, handler, auth in routes:
        pattern = re.sub(r"\{(\w+)(?::([^}]+))?\}", lambda m: f"(?P<{m.group(1)}>{m.group(2) or '[^/]+'})", template)
        out.append((set(methods.split("|")), re.compile(pattern + "$"), handler, auth))
    return out

COMPILED = compile_routes(ROUTES)

class Req:
    def __init__(self, method, q, body, files, headers):
        self.method, self.q, self.body, self.files, self.headers, self.user = method, q, body, files, headers, None

def parse_multipart(data, ctype):
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    if not m:
        fail(400, "Multipart boundary is missing.")
    fields, files = {}, []
    for part in data.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, content = part.removeprefix(b"\r\n").partition(b"\r\n\r\n")
        content = content.removesuffix(b"\r\n")
        headers = {}
        for line in head.decode("utf-8", "replace").split("\r\n"):
            k, _, v = line.partition(":")
            headers[k.strip().lower()] = v.strip()
        disp = headers.get("content-disposition", "")
        name = (re.search(r'\bname="([^"]*)"', disp) or [None, ""])[1]
        filename = re.search(r'\bfilename="([^"]*)"', disp)
        if filename:
            files.append({"field": name, "name": filename.group(1), "mime": headers.get("content-type", ""), "data": content})
        else:
            fields[name.removesuffix("[]")] = content.decode("utf-8", "replace")
    return fields, files

def api(method, path, query, headers, data):
    """Runs one API request; returns (status, dict)."""
    ctype = headers.get("Content-Type") or ""
    files = []
    if "multipart/form-data" in ctype:
        body, files = parse_multipart(data, ctype)
    elif data.strip():
        try:
            body = json.loads(data.decode("utf-8"))
        except ValueError:
            fail(400, "Malformed JSON body.")
        body = body if isinstance(body, dict) else {}
    else:
        body = {}
    r = Req(method, {k: v[0] for k, v in parse_qs(query).items()}, body, files, headers)
    allowed = False
    for methods, pattern, handler, auth in COMPILED:
        m = pattern.match(path)
        if not m:
            continue
        allowed = True
        if method not in methods:
            continue
        if auth:
            value = headers.get("Authorization") or headers.get("X-Fluxs-Authorization") or ""
            uid = S.tokens.get(value.removeprefix("Bearer ").strip())
            if uid not in S.users:
                fail(401, "Unauthenticated.")
            r.user = S.users[uid]
        return 200, handler(r, **m.groupdict())
    fail(405 if allowed else 404, "Method not allowed." if allowed else f"Unknown API path {path}.")

def respond(method, raw_path, headers, data):
    """Returns (status, content type, body bytes, extra headers) for any request reaching the proxy."""
    parts = urlsplit(raw_path)
    path = parts.path or "/"
    try:
        with LOCK:
            m = re.fullmatch(r"/media/(\d+)(?:/.*)?", path)
            if m and method in ("GET", "HEAD"):
                f = S.media.get(int(m.group(1)))
                if not f:
                    fail(404, "File not found.")
                return 200, f["mime"], f["data"], {"Cache-Control": "max-age=86400"}
            m = re.fullmatch(r"/auth/([\w-]+)/redirect", path)
            if m and method == "GET":
                return 302, "application/json", b"{}", {"Location": oauth_redirect(m.group(1).lower())}
            for prefix in API_PREFIXES:
                if path == prefix or path.startswith(prefix + "/"):
                    status, doc = api(method, path[len(prefix):] or "/", parts.query, headers, data)
                    break
            else:
                fail(404, "Not found on this server." if "checkout" not in path else "Checkout is not available on this server.")
    except ApiError as e:
        status, doc = e.status, {"status": "error", "message": e.message}
    except Exception as e:  # a server bug must still answer JSON
        import traceback
        traceback.print_exc()
        status, doc = 500, {"status": "error", "message": f"Internal error: {e}"}
    return status, "application/json; charset=utf-8", json.dumps(clean(doc), ensure_ascii=False).encode(), {}

# ---------------------------------------------------------------- HTTP proxy transport

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    tunnel_host = None

    def do_CONNECT(self):
        if S.failing_hosts.get(self.path.rsplit(":", 1)[0].lower()) == "drop":
            log(f"CONNECT {self.path} dropped (failing host)")
            self.close_connection = True
            return
        self.send_response(200, "Connection Established")
        self.end_headers()
        self.wfile.flush()
        try:
            self.connection.settimeout(30)
            tls = SSL_CONTEXT.wrap_socket(self.connection, server_side=True)
            tls.settimeout(None)
        except (ssl.SSLError, OSError) as e:
            self.log_message("TLS handshake for %s failed: %s", self.path, e)
            self.close_connection = True
            return
        self.tunnel_host = self.path.rsplit(":", 1)[0]
        self.connection = self.request = tls
        self.rfile, self.wfile = tls.makefile("rb"), tls.makefile("wb")
        self.close_connection = False

    def handle_one_request(self):
        try:
            super().handle_one_request()
        except (ssl.SSLError, ConnectionError):  # the client dropped an idle tunnel
            self.close_connection = True

    def serve(self):
        length = self.headers.get("Content-Length")
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if not size:
                    self.rfile.readline()
                    break
                data += self.rfile.read(size)
                self.rfile.readline()
        else:
            data = self.rfile.read(int(length)) if length else b""
        failing = S.failing_hosts.get((self.tunnel_host or urlsplit(self.path).hostname or "").lower())
        if failing == "drop":
            self.close_connection = True
            return
        if failing == "html":
            status, ctype, extra = 200, "text/html; charset=utf-8", {}
            body = b"<!DOCTYPE html><html><head><title>Access restricted</title></head><body>Blocked.</body></html>"
        elif failing:
            status, ctype, extra = int(failing), "application/json; charset=utf-8", {}
            body = json.dumps({"status": "error", "message": f"Simulated failure of this host ({failing})."}).encode()
        else:
            status, ctype, body, extra = respond(self.command, self.path, self.headers, data)
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)
        self.wfile.flush()

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = do_HEAD = serve

    def log_request(self, code="-", size="-"):
        if not QUIET and self.command != "CONNECT":
            host = self.tunnel_host or urlsplit(self.path).hostname or self.headers.get("Host", "")
            path = self.path if self.path.startswith("/") else urlsplit(self.path).path
            sys.stderr.write(f"{self.command} {host}{path} -> {code}\n")

    def log_message(self, fmt, *args):
        if not QUIET:
            sys.stderr.write("proxy: " + (fmt % args) + "\n")

    def finish(self):
        try:
            super().finish()
        finally:
            if self.tunnel_host:
                try:
                    self.connection.close()
                except OSError:
                    pass

SSL_CONTEXT = None

def make_cert(directory):
    os.makedirs(directory, exist_ok=True)
    pem, store = os.path.join(directory, "server.pem"), os.path.join(directory, "truststore.p12")
    with tempfile.TemporaryDirectory() as tmp:
        crt, key = os.path.join(tmp, "cert.pem"), os.path.join(tmp, "key.pem")
        if not os.path.exists(pem):
            subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-days", "3650",
                            "-keyout", key, "-out", crt, "-subj", "/CN=service.example",
                            "-addext", "subjectAltName=" + SANS, "-addext", "extendedKeyUsage=serverAuth"],
                           check=True, capture_output=True)
            with open(pem, "w") as out:
                out.write(open(crt).read() + open(key).read())
        if not os.path.exists(store):
            cert = re.search(r"-----BEGIN CERTIFICATE-----.*?-----END CERTIFICATE-----", open(pem).read(), re.S).group(0)
            with open(crt, "w") as out:
                out.write(cert + "\n")
            subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "fluxs-local-server", "-file", crt,
                            "-keystore", store, "-storetype", "PKCS12", "-storepass", STORE_PASSWORD],
                           check=True, capture_output=True)
    return pem, store

# ---------------------------------------------------------------- seed data

SEED = {
    "users": [
        {"email": "anna@example.com", "password": "secret123", "name": "Anna Smirnova", "username": "anna",
         "phone": "+7 900 111-22-33", "status_label": "Online"},
        {"email": "boris@example.com", "password": "secret123", "name": "Boris Volkov", "username": "boris",
         "phone": "+7 900 222-33-44", "status_label": "At the office"},
        {"email": "ivan@example.com", "password": "secret123", "name": "Ivan Petrov", "username": "ivan",
         "phone": "+7 900 333-44-55", "oauth": "yandex"},
        {"email": "maria@example.com", "password": "secret123", "name": "Maria Sokolova", "username": "maria",
         "phone": "+7 900 444-55-66", "oauth": "vk"},
        {"email": "helper-bot@bots.service.example", "name": "Helper Bot", "username": "helper_bot",
         "bot": {"welcome_message": "Hi! I am the helper bot. Send /help to see what I can do.",
                 "fallback_message": "I did not understand that. Send /help.",
                 "commands_text": "start=Hello! Send /help for the list of commands.\n"
                                  "help=Commands: /start, /help, /time\ntime=It is always a good time to chat."}},
    ],
    "direct": [
        {"members": ["anna@example.com", "boris@example.com"], "messages": [
            ["boris@example.com", "Hi Anna! Did you see the new delivery schedule?", 180],
            ["anna@example.com", "Yes, looks good. I will share it with the team.", 170],
            ["boris@example.com", "Great. Let's discuss the offers tomorrow.", 25]]},
        {"members": ["anna@example.com", "ivan@example.com"], "messages": [
            ["ivan@example.com", "Anna, can you send me the photos from the trip?", 90],
            ["anna@example.com", "Sure, here is the first one.", 85, {"image": "sunset.png", "rgb": [235, 130, 60]}],
            ["ivan@example.com", "Beautiful!", 80]]},
        {"members": ["anna@example.com", "helper-bot@bots.service.example"], "messages": [
            ["helper-bot@bots.service.example", "Hi! I am the helper bot. Send /help to see what I can do.", 300]]},
    ],
    "groups": [
        {"title": "Weekend trip", "admin": "anna@example.com",
         "members": ["anna@example.com", "boris@example.com", "maria@example.com"], "messages": [
             ["maria@example.com", "Who is driving on Saturday?", 60],
             ["boris@example.com", "I can take three people.", 55],
             ["anna@example.com", "Count me in!", 50]]},
    ],
    "sites": [
        {"name": "Flower Shop", "domain": "flowers.example", "operators": ["anna@example.com"], "chats": [
            {"visitor": "Visitor Olga", "lead": "Olga K.", "messages": [
                [None, "Hello! Do you deliver on Sundays?", 45],
                ["anna@example.com", "Hello! Yes, from 10:00 to 18:00.", 40],
                [None, "Great, I will order a bouquet.", 10]]},
            {"visitor": "Visitor #2051", "messages": [[None, "How much is the rose bouquet?", 15]]}]},
    ],
    "channels": [
        {"title": "Fluxs News", "description": "Product news and release notes.", "owner": "boris@example.com",
         "is_public": True, "members": [["anna@example.com", "subscriber"], ["ivan@example.com", "subscriber"]],
         "posts": [
             {"author": "boris@example.com", "title": "Welcome", "body": "This channel brings the product news.", "ago": 2000},
             {"author": "boris@example.com", "title": "Spring release", "body": "Channels now support comments and reactions.",
              "ago": 600, "image": {"image": "release.png", "rgb": [60, 120, 220]},
              "comments": [["anna@example.com", "Finally, comments!", 500], ["ivan@example.com", "Nice update.", 450]]},
             {"author": "boris@example.com", "body": "Imported from our old channel.", "ago": 120, "source": "Fluxs Archive",
              "image": {"image": "archive.png", "rgb": [90, 160, 90]}}]},
        {"title": "Team updates", "description": "Internal notes for the team.", "owner": "anna@example.com",
         "is_public": False, "members": [["boris@example.com", "admin"], ["maria@example.com", "subscriber"]],
         "posts": [{"author": "anna@example.com", "body": "The office is closed on Friday.", "ago": 240}]},
        {"title": "Travel Notes", "description": "Places worth visiting.", "owner": "maria@example.com", "is_public": True,
         "posts": [{"author": "maria@example.com", "title": "Kazan in two days", "body": "A short route through the old town.", "ago": 1500}]},
    ],
    "companies": [
        {"name": "Northwind Logistics", "owner": "boris@example.com", "legal_name": "Northwind Logistics LLC",
         "inn": "7701234567", "description": "Delivery across the city in two hours.", "accent_emoji": "\U0001f69a",
         "address_line": "Moscow, Tverskaya st. 1", "lat": 55.7577, "lon": 37.6136, "working_hours": "Mon-Fri 9:00-18:00",
         "requisites": "INN 7701234567", "members": [["anna@example.com", "Manager", "Sales", False]],
         "group": "Northwind team", "channel": "Northwind news",
         "offers": [{"title": "Express delivery", "description": "Two hours within the city.", "price_amount": "990",
                     "price_currency": "RUB", "cta_label": "Order", "cta_url": "https://service.example/order",
                     "image": {"image": "express.png", "rgb": [200, 60, 60]}},
                    {"title": "Warehouse storage", "description": "Per pallet per month.", "price_amount": "1500",
                     "price_currency": "RUB"}],
         "tasks": [{"title": "Prepare the price list", "status": "in_progress", "status_label": "In progress",
                    "priority": "high", "priority_label": "High", "task_type_label": "Task", "assignee": "anna@example.com",
                    "description": "Update prices for the new season.", "messages": [
                        ["boris@example.com", "Anna, please update the prices by Friday.", 300],
                        ["anna@example.com", "Will do.", 280]]},
                   {"title": "Call the new client", "status": "open", "status_label": "Open", "priority": "normal",
                    "priority_label": "Normal", "task_type_label": "Call", "assignee": "boris@example.com",
                    "messages": [["boris@example.com", "The client asked for a call after 15:00.", 100]]}]},
    ],
    "family": [
        {"parent": "anna@example.com", "child": "maria@example.com", "status": "active", "reports": [
            [55.7539, 37.6208, 15, "gps", 64, 180], [55.7558, 37.6173, 12, "gps", 61, 90],
            [55.7601, 37.6186, 20, "network", 58, 20]]},
        {"parent": "boris@example.com", "child": "anna@example.com", "status": "pending"},
    ],
}

def merge_seed(base, extra):
    for key, value in extra.items():
        if key == "users":
            for u in value:
                old = next((x for x in base["users"] if x["email"].lower() == text(u.get("email")).lower()), None)
                if old:
                    old.update(u)
                else:
                    base["users"].append(u)
        elif isinstance(value, list):
            base.setdefault(key, []).extend(value)
        else:
            base[key] = value

def build_state(seed):
    t0 = now()
    by_email = {}

    def u(email):
        return by_email[email.lower()]

    def seed_files(spec):
        spec = spec if isinstance(spec, list) else [spec] if spec else []
        return [store_media(f["image"], "image/png", make_png(f.get("rgb", [120, 120, 120]))) for f in spec]

    def seed_messages(rows):
        out = []
        for row in rows:
            m = new_item(u(row[0])["id"] if row[0] else None, row[1], seed_files(row[3] if len(row) > 3 else None))
            m["at"] = t0 - timedelta(minutes=row[2])
            out.append(m)
        return out

    for spec in seed["users"]:
        spec = dict(spec)
        email, name = spec.pop("email"), spec.pop("name")
        bot = spec.pop("bot", None)
        x = make_user(email, name, spec.pop("password", None), spec.pop("username", ""), spec.pop("phone", ""), **spec)
        if bot is not None:
            owner = bot.get("owner")
            x["bot"] = dict({"is_active": True, "group_enabled": False, "api_enabled": False, "limit_access": False,
                             "allowed_user_ids": [], "welcome_message": "", "fallback_message": "", "commands_text": "",
                             "api_token": secrets.token_hex(20), "updated_at": t0}, **bot)
            x["bot"]["owner"] = u(owner)["id"] if owner else None
        by_email[x["email"]] = x
    for spec in seed.get("direct", []):
        c = make_conv("direct", [u(e)["id"] for e in spec["members"]])
        c["messages"] = seed_messages(spec["messages"])
    for spec in seed.get("groups", []):
        c = make_conv("group", [u(e)["id"] for e in spec["members"]], spec["title"], u(spec["admin"])["id"])
        c["messages"] = seed_messages(spec["messages"])
    for convo in S.convs.values():
        for m in convo["messages"]:
            convo["last_read"][m["author"]] = m["id"]
    for spec in seed.get("sites", []):
        site = {"id": S.next_id(), "name": spec["name"], "domain": spec["domain"], "operators": [u(e)["id"] for e in spec["operators"]]}
        S.sites[site["id"]] = site
        for chat in spec.get("chats", []):
            msgs = seed_messages(chat["messages"])
            operator = next((m["author"] for m in msgs if m["author"]), None)
            ch = {"id": S.next_id(), "site": site["id"], "visitor": chat["visitor"], "lead": chat.get("lead"), "messages": msgs,
                  "pinned": None, "assigned_to": operator, "assigned_at": msgs[0]["at"] if operator else None,
                  "admin_read": max([m["id"] for m in msgs if m["author"]] or [0]),
                  "visitor_read": max([m["id"] for m in msgs if m["author"] is None] or [0])}
            S.site_chats[ch["id"]] = ch

    def seed_channel(spec, company_id=None):
        ch = make_channel(u(spec["owner"])["id"], spec["title"], spec.get("description", ""), spec.get("is_public", False),
                          company_id=company_id)
        for email, role in spec.get("members", []):
            add_channel_member(ch, u(email)["id"], role)
        for p in spec.get("posts", []):
            post = new_item(u(p["author"])["id"], p.get("body", ""), seed_files(p.get("image")), title=p.get("title", ""),
                            comments_enabled=True, comments=[], source=p.get("source"))
            post["at"] = t0 - timedelta(minutes=p["ago"])
            post["comments"] = seed_messages(p.get("comments", []))
            ch["posts"].append(post)
        for m in ch["members"].values():
            m["last_read"] = ch["posts"][0]["id"] if ch["posts"] else 0
        return ch

    for spec in seed.get("channels", []):
        seed_channel(spec)
    for spec in seed.get("companies", []):
        fields = {k: spec[k] for k in ("legal_name", "inn", "description", "accent_emoji", "address_line", "lat", "lon",
                                       "working_hours", "requisites") if k in spec}
        co = make_company(u(spec["owner"]), spec["name"], **fields)
        if spec.get("group"):
            g = make_conv("group", [u(spec["owner"])["id"]], spec["group"], u(spec["owner"])["id"], company_id=co["id"])
            g["messages"] = seed_messages([[spec["owner"], f"Welcome to {spec['name']}!", 1000]])
        if spec.get("channel"):
            seed_channel({"owner": spec["owner"], "title": spec["channel"], "posts": [
                {"author": spec["owner"], "body": f"News of {spec['name']} are posted here.", "ago": 900}]}, co["id"])
        for email, job, department, is_admin in spec.get("members", []):
            join_company(co, u(email), job, department)
            member_of(co, u(email)["id"])["is_admin"] = is_admin
        for o in spec.get("offers", []):
            files = seed_files(o.get("image"))
            co["offers"].append({"id": S.next_id(), "title": o["title"], "description": o.get("description", ""),
                                 "image": files[0] if files else None, "price_amount": o.get("price_amount", ""),
                                 "price_currency": o.get("price_currency", ""), "cta_label": o.get("cta_label", ""),
                                 "cta_url": o.get("cta_url", ""), "sort_order": len(co["offers"])})
        for t in spec.get("tasks", []):
            msgs = seed_messages(t.get("messages", []))
            co["tasks"].append({"id": S.next_id(), "title": t["title"], "description": t.get("description", ""),
                                "status": t.get("status", "open"), "status_label": t.get("status_label", ""),
                                "priority": t.get("priority", ""), "priority_label": t.get("priority_label", ""),
                                "task_type_label": t.get("task_type_label", ""),
                                "assignee": u(t["assignee"])["id"] if t.get("assignee") else None, "messages": msgs,
                                "last_read": {m["author"]: m["id"] for m in msgs}, "created_at": msgs[0]["at"] if msgs else t0})
    S.failing_hosts = {text(k).lower(): v for k, v in (seed.get("failing_hosts") or {}).items()}
    S.map_web_api_key = text(seed.get("map_web_api_key"))
    for spec in seed.get("family", []):
        link = make_family_link(u(spec["parent"])["id"], u(spec["child"])["id"], spec.get("status", "pending"))
        for lat, lon, acc, provider, battery, ago in spec.get("reports", []):
            link["reports"].append({"id": S.next_id(), "at": t0 - timedelta(minutes=ago), "status": "active", "lat": lat,
                                    "lon": lon, "acc": acc, "provider": provider, "battery": battery})
    return [x for x in seed["users"] if x.get("password")]

# ---------------------------------------------------------------- main

def main():
    global SSL_CONTEXT, QUIET
    ap = argparse.ArgumentParser(description="Local replacement of the app's mobile API server (HTTP proxy + TLS).")
    ap.add_argument("--port", type=int, default=8443, help="port on 127.0.0.1; 0 picks a free one")
    ap.add_argument("--cert-dir", default=os.path.join(tempfile.gettempdir(), "fluxs-server-certs"),
                    help="holds server.pem and truststore.p12 (made when missing)")
    ap.add_argument("--make-cert", metavar="DIR", help="write DIR/server.pem and DIR/truststore.p12, then exit")
    ap.add_argument("--seed", metavar="FILE", action="append", default=[], help="JSON merged into the seed data")
    ap.add_argument("--quiet", action="store_true", help="no per-request log lines")
    args = ap.parse_args()
    if args.make_cert:
        pem, store = make_cert(args.make_cert)
        log(f"certificate: {pem}\ntruststore: {store} (password {STORE_PASSWORD})")
        return
    QUIET = args.quiet
    pem, store = make_cert(args.cert_dir)
    SSL_CONTEXT = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    SSL_CONTEXT.load_cert_chain(pem)
    seed = json.loads(json.dumps(SEED))
    for path in args.seed:
        with open(path, encoding="utf-8") as f:
            merge_seed(seed, json.load(f))
    with LOCK:
        logins = build_state(seed)
    for x in logins:
        log(f"seeded login: {x['email']} / {x['password']}" + (f" (oauth {x['oauth']})" if x.get("oauth") else ""))
    ThreadingHTTPServer.daemon_threads = True
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    log(f"truststore: {store} (password {STORE_PASSWORD}, PKCS12)")
    log(f"listening on {server.server_address[1]}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
