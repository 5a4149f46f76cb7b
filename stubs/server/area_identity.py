"""Identity (sign-in) service stand-in: the lightbox page, the guest controller, the message
tables and the event log host the identity SDK (com.evtetec.id.android) calls. Guests, tokens and
logged events live in memory for the life of the server."""
import hashlib, json, threading, time, uuid
from email.utils import formatdate
from standin import route

LIGHTBOX = ["cdn.id-service.example", "ui-prod-dark.id-service.example", "stg.cdn.id-service.example",
            "ui-stg.dark.id-service.example", "ui-qa.id-service.example", "web-mobile-int.example"]
GUEST_CONTROLLER = ["id-service.example", "dark.id-service.example", "stg.id-service.example",
                    "stg.dark.id-service.example", "qa.id-service.example", "ui-qa.id-service.example"]
L10N = ["cdn.registerdisney.go.com", "stg.cdn.registerdisney.go.com"]
LOG = "log.go.com"
GC = r"/jgc/v2/client/(?P<client>[^/]+)"
STARTED = formatdate(time.time(), usegmt=True)
TTL = 3600

LOCK = threading.Lock()
GUESTS = {}        # swid -> guest
ACCESS = {}        # access token -> swid
REFRESH = {}       # refresh token -> swid
ACCOUNTS = {}      # (namespace, externalId) or ("blue", cookie) -> swid
EVENTS = []        # logged events, oldest first

MESSAGES = {
    "en-US": {"ERROR_INTERNAL": "We hit a snag. Please try again.",
              "ERROR_NO_INTERNET": "You appear to be offline.",
              "AUTHORIZATION_INVALID_REFRESH_TOKEN": "Please sign in again."},
    "es-ES": {"ERROR_INTERNAL": "Algo salió mal. Inténtalo de nuevo.",
              "ERROR_NO_INTERNET": "Parece que no tienes conexión.",
              "AUTHORIZATION_INVALID_REFRESH_TOKEN": "Vuelve a iniciar sesión."},
}

PAGE = """<!DOCTYPE html><html><head><meta charset="utf-8"><title>Sign in</title></head>
<body data-client="%(client)s" data-lang="%(lang)s"><div id="page"></div><script>
var didNativeToWeb = {
  showPage: function (name, data) { document.getElementById('page').textContent = name; },
  sync: function () { return Promise.resolve(); },
  requestClose: function () { didWebToNative.close(); }
};
window.notifyBridgeInjected = function () { didWebToNative.bridgeReady(); };
</script></body></html>"""


def error(req, status, category, *codes):
    return req.send({"data": None, "error": {"keyCategory": category,
                                             "errors": [{"code": c} for c in codes]}}, status)


def new_token(swid, authenticator):
    token = {"access_token": uuid.uuid4().hex, "refresh_token": uuid.uuid4().hex, "swid": swid,
             "ttl": TTL, "refresh_ttl": 30 * 24 * TTL, "scope": "AUTHZ_GUEST_SECURED_SESSION",
             "authenticator": authenticator}
    ACCESS[token["access_token"]] = swid
    REFRESH[token["refresh_token"]] = swid
    return token


def sign_in(key, authenticator, profile):
    """The guest of this account (made on first sign-in) with a freshly issued token."""
    swid = ACCOUNTS.get(key)
    if swid is None:
        swid = "{%s}" % str(uuid.uuid4()).upper()
        ACCOUNTS[key] = swid
        profile = dict(profile, swid=swid)
        GUESTS[swid] = {"profile": profile, "s2": uuid.uuid4().hex, "entitlements": [],
                        "displayName": {"displayName": profile.get("username", "guest")}}
    guest = GUESTS[swid]
    guest["token"] = new_token(swid, authenticator)
    guest["etag"] = hashlib.md5(json.dumps(guest, sort_keys=True).encode()).hexdigest()
    return guest


def bearer_guest(req, swid):
    auth = req.headers.get("Authorization") or ""
    token = auth[7:] if auth.upper().startswith("BEARER ") else None
    return GUESTS.get(swid) if token and ACCESS.get(token) == swid else None


@route("GET", LIGHTBOX, r"/v2/(?P<client>[^/]+)/(?P<lang>[^/]+)")
def lightbox(req, m):
    body = PAGE % {"client": m.group("client"), "lang": m.group("lang")}
    etag = '"%s"' % hashlib.md5(body.encode()).hexdigest()
    headers = {"ETag": etag, "Last-Modified": STARTED}
    if req.headers.get("If-None-Match") == etag:
        return req.send(b"", 304, "text/html", headers)
    return req.send(body, 200, "text/html; charset=utf-8", headers)


@route("POST", GUEST_CONTROLLER, GC + r"/guest/login/social")
def login_social(req, m):
    body = req.json_body() or {}
    for field in ("namespace", "externalId", "externalToken"):
        if not body.get(field):
            return error(req, 400, "ACTIONABLE_INPUT", "INVALID_VALUE_" + field.upper())
    with LOCK:
        key = (body["namespace"], body["externalId"])
        if key not in ACCOUNTS and not (req.query.get("oneClick") == "true" and body.get("email")):
            # an unknown social account has to register in the lightbox first
            return error(req, 400, "ACTIONABLE_INPUT", "MISSING_VALUE_EMAIL")
        email = body.get("email", "")
        guest = sign_in(key, "mobile_social", {"email": email, "username": email.split("@")[0]})
        return req.send({"data": guest, "error": None})


@route("POST", GUEST_CONTROLLER, GC + r"/guest/login/blue")
def login_blue(req, m):
    cookie = (req.json_body() or {}).get("blueCookie")
    if not cookie:
        return error(req, 400, "FAILURE_BY_DESIGN", "AUTHORIZATION_BLUE_COOKIE_INVALID")
    with LOCK:
        guest = sign_in(("blue", cookie), "disneyid", {"username": "blue" + cookie[:6]})
        return req.send({"data": guest, "error": None})


@route("POST", GUEST_CONTROLLER, GC + r"/guest/refresh-auth/(?P<refresh>[^/]+)")
def refresh_auth(req, m):
    with LOCK:
        swid = REFRESH.pop(m.group("refresh"), None)
        if swid is None:
            return error(req, 400, "FAILURE_BY_DESIGN", "AUTHORIZATION_INVALID_REFRESH_TOKEN")
        old = GUESTS[swid]["token"]
        ACCESS.pop(old["access_token"], None)
        GUESTS[swid]["token"] = new_token(swid, old["authenticator"])
        return req.send({"data": {"token": GUESTS[swid]["token"]}, "error": None})


@route("GET", GUEST_CONTROLLER, GC + r"/guest/(?P<swid>[^/]+)")
def get_guest(req, m):
    with LOCK:
        guest = bearer_guest(req, m.group("swid"))
        if guest is None:
            return error(req, 401, "FAILURE_BY_DESIGN", "AUTHORIZATION_INVALID_OR_EXPIRED_TOKEN")
        return req.send({"data": guest, "error": None})


@route("POST", GUEST_CONTROLLER, GC + r"/guest/(?P<swid>[^/]+)")
def update_guest(req, m):
    with LOCK:
        guest = bearer_guest(req, m.group("swid"))
        if guest is None:
            return error(req, 401, "FAILURE_BY_DESIGN", "AUTHORIZATION_INVALID_OR_EXPIRED_TOKEN")
        guest.update({k: v for k, v in (req.json_body() or {}).items() if k in ("marketing", "profile")})
        return req.send({"data": guest, "error": None})


@route("GET", L10N, r"/v2/(?P<client>[^/]+)/(?P<lang>[^/]+)")
def messages(req, m):
    table = MESSAGES.get(m.group("lang"))
    if table is None or req.query.get("collection") != "mobile":
        return req.send({"error": "no messages for %s" % m.group("lang")}, 404)
    return req.send({"mobile": {"message": table}})


@route("GET", LOG, r"/log")
def log_event(req, m):
    with LOCK:
        EVENTS.append(req.query)
    return req.send({"success": True})


@route("GET", LOG, r"/log/events")
def logged_events(req, m):
    with LOCK:
        return req.send({"events": EVENTS})
