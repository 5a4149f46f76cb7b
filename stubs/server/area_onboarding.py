"""Stand-in for the web sign-in of the sports SDK's web mode (EspnWebLoginActivity,
EspnNativeFbHandler), on the feed hosts (the summary's DID-LOGIN-URL and DID-REGISTRATION-URL,
fb_connect_url) and on login.espn.example and connect.espn.example.

The login and register pages are plain forms that post to themselves and go through the sign-in
service's accounts (area_identity): success redirects to login?loginStatus=success&username=...
and sets the SWID, BLUE, espnAuth and RED cookies (a BLUE cookie also signs in at the service's
login/blue); a failure shows the page again with the service's message. The social-login connect
answers from the social account behind the token: linked to an account, it gets that account's
credentials; with the email of an account, it must sign in on the web page (which links it); else
it must register there. A page opened with ?token= links that social account on success."""
import uuid
from urllib.parse import quote
import area_identity as identity
from area_feed import APP, HOSTS as FEED
from standin import route

PAGE = """<!DOCTYPE html><html><head><meta charset="utf-8"><title>%(title)s</title></head><body>
<h1>%(title)s</h1><p class="error">%(error)s</p><form method="post">%(fields)s
<button type="submit">%(title)s</button></form></body></html>"""
FIELDS = {"login": ["username", "password"],
          "register": ["username", "password", "firstName", "lastName", "email", "dateOfBirth"]}
INPUT = {"password": "password", "email": "email", "dateOfBirth": "date"}
GENDER = '<select name="gender"><option value="0">-</option><option value="1">Male</option>' \
         '<option value="2">Female</option></select>'


def credentials(swid):
    """Fresh web sign-in cookies of an account."""
    blue = uuid.uuid4().hex
    identity.ACCOUNTS[("blue", blue)] = swid
    return {"SWID": swid, "BLUE": blue, "espnAuth": uuid.uuid4().hex, "RED": uuid.uuid4().hex}


@route("*", FEED, APP + r"/(?P<page>login|register)", first=True)
@route("*", "login.espn.example", r"/(?P<page>login|register)")
def web_page(req, m):
    page, error = m.group("page"), ""
    if req.method == "POST":
        form = req.form()
        with identity.LOCK:
            if page == "login":
                guest = identity.password_sign_in(form.get("username"), form.get("password"))
            else:
                guest = identity.create_account(form)
            if guest is not None:
                swid = guest["token"]["swid"]
                if req.query.get("token"):
                    identity.ACCOUNTS[(identity.SOCIAL_NAMESPACE, identity.social_user(req.query["token"])["id"])] = swid
                cookies = credentials(swid)
        if guest is not None:
            done = "login?loginStatus=success&username=" + quote(guest["profile"]["username"])
            return req.send(b"", 302, "text/html", {"Location": done,
                                                    "Set-Cookie": ["%s=%s" % c for c in cookies.items()]})
        text = identity.messages_of("es-ES" if req.query.get("lang") == "es" else "en-US")
        error = text.get("ERROR_AUTHENTICATION" if page == "login" else "INVALID_VALUE_USERNAME", text["ERROR_INTERNAL"])
    fields = "".join('<input name="%s" type="%s" placeholder="%s">' % (f, INPUT.get(f, "text"), f) for f in FIELDS[page])
    req.send(PAGE % {"title": "Log In" if page == "login" else "Sign Up", "error": error,
                     "fields": fields + (GENDER if page == "register" else "")}, ctype="text/html; charset=utf-8")


@route("GET", FEED, APP + r"/fbconnect", first=True)
@route("GET", "connect.espn.example", r"/connect/(?P<token>[^/]+)")
def connect(req, m):
    token = m.groupdict().get("token") or req.query.get("token")
    if not token:   # e.g. a closed social session's
        return req.send({"error": "no social token"}, 400)
    user = identity.social_user(token)
    with identity.LOCK:
        swid = identity.ACCOUNTS.get((identity.SOCIAL_NAMESPACE, user["id"]))
        if swid is None:
            known = any(a.get("email") == user["email"] for a in identity.users().values())
            return req.send({"type": "login" if known else "createAccount", "webViewUrl":
                             "https://login.espn.example/%s?token=%s" % ("login" if known else "register", quote(token))})
        cookies = credentials(swid)
    req.send({"type": "complete", "BLUE": cookies["BLUE"], "RED": cookies["RED"], "swid": swid,
              "espnAuth": cookies["espnAuth"]})
