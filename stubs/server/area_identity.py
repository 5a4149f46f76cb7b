"""Identity (sign-in) service stand-in: the lightbox page (sign-in and registration forms whose
script posts to the guest controller and hands the guest to the native bridge), the guest
controller (password login, register, social and blue login, refresh, guest), the message tables
(the app's own, src/main/res/raw/did_*.json), the event log host the identity SDK
(com.evtetec.id.android) calls, and the social provider's "me" request. Accounts are the sample
ones of the data folder (identity/accounts.json) and those registered here; guests, tokens, links
and logged events live in memory for the life of the server."""
import hashlib, json, os, threading, time, uuid
from email.utils import formatdate
from urllib.parse import urlsplit
import standin
from standin import route

LIGHTBOX = ["cdn.id-service.example", "ui-prod-dark.id-service.example", "stg.cdn.id-service.example",
            "ui-stg.dark.id-service.example", "ui-qa.id-service.example", "web-mobile-int.example"]
GUEST_CONTROLLER = ["id-service.example", "dark.id-service.example", "stg.id-service.example",
                    "stg.dark.id-service.example", "qa.id-service.example", "ui-qa.id-service.example"]
L10N = ["cdn.registerdisney.go.com", "stg.cdn.registerdisney.go.com"]
LOG = "log.go.com"
SOCIAL = "graph.facebook.com"   # the social-login SDK's own host for its "me" request
SOCIAL_NAMESPACE = "AM-FACEBOOK"
RAW = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "res", "raw")
GC = r"/jgc/v2/client/(?P<client>[^/]+)"
STARTED = formatdate(time.time(), usegmt=True)
TTL = 3600

LOCK = threading.Lock()
GUESTS = {}        # swid -> guest
ACCESS = {}        # access token -> swid
REFRESH = {}       # refresh token -> swid
ACCOUNTS = {}      # (namespace, externalId), ("blue", cookie) or ("password", user name) -> swid
USERS = {}         # user name (lower case) -> account: password and profile fields
EVENTS = []        # logged events, oldest first

PAGE = """<!DOCTYPE html><html><head><meta charset="utf-8"><title>Sign in</title></head>
<body><p id="error"></p>
<form id="login" hidden><input name="loginValue" placeholder="User name">
<input name="password" type="password" placeholder="Password"><button>Sign In</button></form>
<form id="registration" hidden><input name="username" placeholder="User name">
<input name="password" type="password" placeholder="Password"><input name="firstName" placeholder="First name">
<input name="lastName" placeholder="Last name"><input name="email" type="email" placeholder="Email">
<input name="dateOfBirth" type="date"><select name="gender"><option value="0">-</option>
<option value="1">Male</option><option value="2">Female</option></select><button>Create Account</button></form>
<script>
var GC = %(gc)s, KEY = %(key)s, TEXT = %(text)s;
var FORMS = {login: 'login', registration: 'registration', socialRegistration: 'registration',
  socialLoginExceptionHandler: 'registration'};
function fields(form) { var o = {}; new FormData(form).forEach(function (v, k) { o[k] = v; }); return o; }
function send(path, body, success) {
  fetch(GC + path, {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)})
    .then(function (r) { return r.json(); }).then(function (answer) {
      if (answer.error) {
        document.getElementById('error').textContent = TEXT[answer.error.errors[0].code] || TEXT.ERROR_INTERNAL;
        return;
      }
      var keys = {};
      keys[KEY] = JSON.stringify(answer.data);
      didWebToNative.setData(JSON.stringify({keys: keys}));
      didWebToNative[success]();
      didWebToNative.close();
    });
}
document.getElementById('login').onsubmit = function (e) {
  e.preventDefault(); send('/guest/login', fields(this), 'loginSuccess');
};
document.getElementById('registration').onsubmit = function (e) {
  e.preventDefault(); var f = fields(this), password = f.password; delete f.password;
  send('/guest/register', {password: password, profile: f}, 'createSuccess');
};
var didNativeToWeb = {
  showPage: function (name, data) {
    ['login', 'registration'].forEach(function (id) { document.getElementById(id).hidden = FORMS[name] !== id; });
  },
  sync: function () { return Promise.resolve(); },
  requestClose: function () { didWebToNative.close(); }
};
window.notifyBridgeInjected = function () { didWebToNative.bridgeReady(); };
</script></body></html>"""


def messages_of(lang):
    """The message table the app bundles for a language (src/main/res/raw/did_<lang>.json)."""
    path = os.path.join(RAW, "did_%s.json" % lang.replace("-", "_").lower())
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        return json.load(f)["mobile"]["message"]


def users():
    """The accounts: the data folder's samples, then those registered since."""
    if not USERS:
        with open(os.path.join(standin.DATA_DIR, "identity", "accounts.json"), encoding="utf-8") as f:
            USERS.update((a["username"].lower(), a) for a in json.load(f))
    return USERS


def profile(fields):
    """A profile as the service issues it, with every field the SDK and the app read: the gender
    as "0" (unknown), "1" (male) or "2" (female), the age band from the date of birth (yyyy-MM-dd)."""
    p = {k: fields.get(k) or "" for k in ("username", "firstName", "lastName", "email", "dateOfBirth")}
    p["gender"] = str(fields.get("gender")) if str(fields.get("gender")) in ("1", "2") else "0"
    born = p["dateOfBirth"][:4]
    age = time.gmtime().tm_year - int(born) if born.isdigit() else 99
    p["ageBand"] = "ADULT" if age >= 18 else "TEEN" if age >= 13 else "CHILD"
    p["countryCodeDetected"] = "US"   # every caller is on this machine
    return p


def social_user(token):
    """The social provider's user behind a session token, as profile fields and its id: the
    stand-in's provider names the user by the token's part before the first "-" (skater-1 and
    skater-2 are both skater@fans.example)."""
    name = token.split("-")[0].lower()
    n = int(hashlib.sha1(name.encode()).hexdigest(), 16)
    return {"id": str(n % 10 ** 15), "username": name, "firstName": name.capitalize(), "lastName": "Fan",
            "email": name + "@fans.example", "gender": str(n % 2 + 1),
            "dateOfBirth": "%d-%02d-%02d" % (1970 + n % 30, n % 12 + 1, n % 28 + 1)}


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


def password_sign_in(name, password):
    """The guest of the account with this user name and password, else None."""
    account = users().get((name or "").strip().lower())
    if account is None or account["password"] != password:
        return None
    return sign_in(("password", account["username"].lower()), "disneyid", profile(account))


def create_account(fields):
    """A new account with a free user name and a password, signed in; else None."""
    name = (fields.get("username") or "").strip()
    if not name or not fields.get("password") or name.lower() in users():
        return None
    account = {k: fields.get(k) or "" for k in ("password", "firstName", "lastName", "email", "gender", "dateOfBirth")}
    users()[name.lower()] = account = dict(account, username=name)
    return sign_in(("password", name.lower()), "disneyid", profile(account))


@route("GET", LIGHTBOX, r"/v2/(?P<client>[^/]+)/(?P<lang>[^/]+)")
def lightbox(req, m):
    # the page's forms post to the guest controller of its environment, listed in the same order
    client = m.group("client")
    gc = "https://%s/jgc/v2/client/%s" % (GUEST_CONTROLLER[LIGHTBOX.index(req.host)], client)
    text = messages_of(m.group("lang")) or messages_of("en-US")
    body = PAGE % {"gc": json.dumps(gc), "key": json.dumps(client.rsplit("-", 1)[0] + ".guest"),
                   "text": json.dumps(text)}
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
        guest = sign_in(key, "mobile_social", profile(social_user(body["externalToken"])))
        return req.send({"data": guest, "error": None})


@route("POST", GUEST_CONTROLLER, GC + r"/guest/login/blue")
def login_blue(req, m):
    cookie = (req.json_body() or {}).get("blueCookie")
    if not cookie:
        return error(req, 400, "FAILURE_BY_DESIGN", "AUTHORIZATION_BLUE_COOKIE_INVALID")
    with LOCK:
        guest = sign_in(("blue", cookie), "disneyid", profile({"username": "blue" + cookie[:6]}))
        return req.send({"data": guest, "error": None})


def from_page(fn):
    """The lightbox page's script posts from the lightbox host: its answers allow that origin."""
    def answer(req, m):
        fn(req, m)
        origin = req.headers.get("Origin") or ""
        if urlsplit(origin).hostname in LIGHTBOX:
            req.out_headers.update({"Access-Control-Allow-Origin": origin, "Access-Control-Allow-Methods": "POST",
                                    "Access-Control-Allow-Headers": "Content-Type"})
        return req
    return answer


@route("OPTIONS", GUEST_CONTROLLER, GC + r"/guest/(login|register)")
@from_page
def page_check(req, m):   # the browser's check before the page's cross-origin post
    return req.send(b"", 204, "text/plain")


@route("POST", GUEST_CONTROLLER, GC + r"/guest/login")
@from_page
def login(req, m):
    body = req.json_body() or {}
    with LOCK:
        guest = password_sign_in(body.get("loginValue"), body.get("password"))
        if guest is None:   # one answer for an unknown user name and a wrong password
            return error(req, 400, "ACTIONABLE_INPUT", "ERROR_AUTHENTICATION")
        return req.send({"data": guest, "error": None})


@route("POST", GUEST_CONTROLLER, GC + r"/guest/register")
@from_page
def register(req, m):
    body = req.json_body() or {}
    with LOCK:
        guest = create_account(dict(body.get("profile") or {}, password=body.get("password")))
        if guest is None:
            return error(req, 400, "ACTIONABLE_INPUT", "INVALID_VALUE_USERNAME")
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
    table = messages_of(m.group("lang"))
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


@route("GET", SOCIAL, r"(/v[0-9.]+)?/me")
def me(req, m):
    token = req.query.get("access_token")
    if not token:
        return req.send({"error": {"message": "An active access token must be used", "type": "OAuthException",
                                   "code": 2500}}, 400)
    user = social_user(token)
    year, month, day = user["dateOfBirth"].split("-")
    req.send({"id": user["id"], "email": user["email"], "first_name": user["firstName"],
              "last_name": user["lastName"], "gender": ("male", "female")[int(user["gender"]) - 1],
              "birthday": "/".join((month, day, year))})
