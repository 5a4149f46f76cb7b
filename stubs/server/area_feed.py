"""Stand-in for the fantasy feed server (the app's own hosts): the bootstrap, the main menu and the
other feeds and pages, served from the data folder (standin.DATA_DIR/feed, e.g. stubs/data/feed).

A file <name>.json, .html or .png under feed/ answers GET /fhl/mobile/app/<name>; "{host}" in a
feed or page becomes the request's host, so the QA and beta hosts link to themselves. Computed
from the request and kept for the life of the server:
- bootstrap: the upgrade message only for a client (Application-Version header) older than
  LATEST-VERSION;
- summary: for the signed-in user (the SWID cookie of a guest of the identity stand-in in this
  process) no sign-in cell, and the user's cells carry the account's user name; signed out, only the
  sign-in cell and the sections for everyone (SIGNED_IN lists the others);
- INSIDER-ACTIVE (bootstrap) and INSIDER (pushsettings): true only for the request's SWID in
  INSIDERS, which starts empty; only tests add one, through the test-only POST
  /standin/insiders?SWID= (a paid insider subscription is never had otherwise);
- alerts/subscribe and alerts/unsubscribe (POST, parameters in the query or the form) keep the
  subscriptions by SWID and device; alerts/subscriptions?SWID= lists them;
- teammanagement/<player> (POST action=drop|add) changes the roster (feed/roster.json at start);
  playercard/<player> offers the drop or add that fits the roster;
- matchup/<id>: a matchup of feed/matchups.json whose live scores advance one point per fetch.
"""
import json, os, re, threading
from urllib.parse import parse_qs
import area_identity, standin
from standin import route

HOSTS = ["games.fantasy.example", "games.qa.fantasy.example", "fantasybeta.fantasy.example"]
APP = r"/fhl/mobile/app"
LOCK = threading.Lock()
SUBSCRIPTIONS = {}   # (swid, deviceId) -> deliveryAddress
ROSTER = None        # player ids on the user's team
FETCHES = {}         # matchup id -> fetches so far
INSIDERS = set()     # SWIDs (without braces) with an insider subscription
NAMED = ("NoTeamsSectionType", "HiddenTeamsSectionType")   # the summary's cells with the user's name
SIGNED_IN = NAMED + ("MatchupsSectionType", "LogoutSectionType")
TYPES = {".json": "application/json", ".html": "text/html; charset=utf-8", ".png": "image/png"}


def data_path(name):
    return os.path.join(standin.DATA_DIR, "feed", name)


def load(name, host):
    with open(data_path(name), encoding="utf-8") as f:
        return json.loads(f.read().replace("{host}", host))


def error(req, title, text, status=200):
    return req.send({"error": {"title": title, "text": text,
                               "retryUrl": "http://%s%s" % (req.host, req.handler.path)}}, status)


def version(text):
    return [int(p) if p.isdigit() else 0 for p in re.split(r"[.]", text or "0")]


def params(req):
    """Parameters from the query and the form body; the app sends them in both."""
    merged = dict(req.query)
    merged.update({k: v[0] for k, v in parse_qs(req.body.decode("utf-8", "replace")).items()})
    return merged


def roster(host):
    global ROSTER
    if ROSTER is None:
        ROSTER = [p["ID"] for p in load("roster.json", host)["PLAYERS"]]
    return ROSTER


def swid_of(req):
    return (req.cookies().get("SWID") or "").strip("{}")


def guest(req):
    """The identity stand-in's guest for the request's SWID cookie, or None when signed out."""
    return area_identity.GUESTS.get("{%s}" % swid_of(req))


@route("GET", HOSTS, APP + r"/summary")
def summary(req, m):
    feed, user = load("summary.json", req.host), guest(req)
    hidden = ("LoginSectionType",) if user else SIGNED_IN
    feed["SUMMARY"] = [s for s in feed["SUMMARY"] if s["SECTION-TYPE"] not in hidden]
    for s in feed["SUMMARY"]:
        if s["SECTION-TYPE"] in NAMED:
            s["USERNAME"] = user["profile"].get("username")
    req.send(feed)


@route("GET", HOSTS, APP + r"/pushsettings")
def push_settings(req, m):
    req.send(dict(load("pushsettings.json", req.host), INSIDER=swid_of(req) in INSIDERS))


@route("POST", HOSTS, r"/standin/insiders")
def add_insider(req, m):
    """Test-only: makes the SWID an insider, as the push tests need."""
    swid = params(req).get("SWID", "").strip("{}")
    with LOCK:
        if swid:
            INSIDERS.add(swid)
    req.send(str(bool(swid)).lower(), ctype="text/plain")


@route("GET", HOSTS, APP + r"/bootstrap")
def bootstrap(req, m):
    feed = load("bootstrap.json", req.host)
    feed["INSIDER-ACTIVE"] = swid_of(req) in INSIDERS
    if version(req.headers.get("Application-Version")) >= version(feed.get("LATEST-VERSION")):
        feed.pop("APP-UPGRADE-MESSAGE", None)
    req.send(feed)


@route("POST", HOSTS, APP + r"/alerts/(?P<op>subscribe|unsubscribe)")
def alerts(req, m):
    p = params(req)
    swid, device = p.get("SWID"), p.get("deviceId")
    if p.get("deliveryProviderId") != "android" or not swid or not device:
        return req.send("false", ctype="text/plain")
    with LOCK:
        if m.group("op") == "subscribe":
            if not p.get("deliveryAddress"):
                return req.send("false", ctype="text/plain")
            SUBSCRIPTIONS[(swid, device)] = p["deliveryAddress"]
        else:
            SUBSCRIPTIONS.pop((swid, device), None)
    req.send("true", ctype="text/plain")


@route("GET", HOSTS, APP + r"/alerts/subscriptions")
def subscriptions(req, m):
    swid = req.query.get("SWID")
    with LOCK:
        req.send([{"deviceId": d, "deliveryAddress": a}
                  for (s, d), a in sorted(SUBSCRIPTIONS.items()) if s == swid])


@route("GET", HOSTS, APP + r"/playercard/(?P<player>\w+)")
def player_card(req, m):
    players = {p["ID"]: p for p in load("roster.json", req.host)["PLAYERS"] + load("players.json", req.host)}
    player = players.get(m.group("player"))
    if player is None:
        return error(req, "Player Not Found", "There is no such player.", 404)
    with LOCK:
        on_roster = player["ID"] in roster(req.host)
    action = "drop" if on_roster else "add"
    command = {"commandName": "performTeamManagementAction",
               "params": {"action": action, "URL": "http://%s%s/teammanagement/%s" % (req.host, APP, player["ID"]),
                          "TITLE": action.capitalize() + " Player", "TEXT": "%s %s" % (action.capitalize(), player["NAME"])}}
    link = "http://%s/%s" % (req.host, json.dumps(command, separators=(",", ":")))
    details = "<html><body><h2>%s</h2><p>%s</p><p>%s</p><a id='%s' href='%s'>%s</a></body></html>" % (
        player["NAME"], player["POSITION"], "On your roster" if on_roster else "Free agent", action, link,
        action.capitalize())
    req.send({"PLAYER_DETAILS": details,
              "NAV_CONTENTS": [{"TITLE": t["TITLE"], "TYPE": "webView",
                                "HTML": "<html><body><p>%s</p></body></html>" % t["TEXT"]}
                               for t in player["TABS"]]})


@route("POST", HOSTS, APP + r"/teammanagement/(?P<player>\w+)")
def team_management(req, m):
    names = {p["ID"]: p["NAME"] for p in load("roster.json", req.host)["PLAYERS"] + load("players.json", req.host)}
    player, action = m.group("player"), params(req).get("action")
    if player not in names:
        return error(req, "Transaction Error", "There is no such player.")
    with LOCK:
        team = roster(req.host)
        if action == "drop" and player in team:
            team.remove(player)
            return req.send({"msg": "%s has been dropped from your roster." % names[player]})
        if action == "add" and player not in team:
            team.append(player)
            return req.send({"msg": "%s has been added to your roster." % names[player]})
    error(req, "Transaction Error", "%s cannot be %s." % (names[player], "dropped" if action == "drop" else "added"))


@route("GET", HOSTS, APP + r"/matchup/(?P<id>\w+)")
def matchup(req, m):
    matchups = load("matchups.json", req.host)
    feed = matchups.get(m.group("id"))
    if feed is None:
        return error(req, "Matchup Not Found", "There is no such matchup.", 404)
    with LOCK:
        n = FETCHES.get(m.group("id"), 0)
        FETCHES[m.group("id")] = n + 1
    if feed.get("GAMES-IN-PROGRESS") == "true":
        feed["awayTeamScore"] = str(int(feed["awayTeamScore"]) + n)
        feed["homeTeamScore"] = str(int(feed["homeTeamScore"]) + (n + 1) // 2)
    req.send(feed)


@route("GET", HOSTS, APP + r"/(?P<name>[\w/.-]+)")
def feed_file(req, m):
    name = m.group("name")
    for ext, ctype in TYPES.items():
        path = data_path(name + ext)
        if ".." not in name and os.path.isfile(path):
            if ext == ".png":
                with open(path, "rb") as f:
                    return req.send(f.read(), ctype=ctype)
            with open(path, encoding="utf-8") as f:
                return req.send(f.read().replace("{host}", req.host), ctype=ctype)
    error(req, "Temporarily Unavailable", "Error loading screen.", 404)
