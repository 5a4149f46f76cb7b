#!/usr/bin/env python3
"""Stand-in server for the outside services this app and its SDKs call (sign-in service, fantasy
feed server, ad service, radio feed, favorites/fan/messaging services, tracking and log hosts).

It is a stand-in, not the real services: each area module in this folder registers the hosts it
answers for and computes its answers from the request. The app keeps its own URLs; the JVM that runs
the app is pointed here by settings alone: a hosts file (-Djdk.net.hosts.file) that maps every host
below to the address it listens on, and a trust store (-Djavax.net.ssl.trustStore) that holds the
certificate this script makes at start.

    python3 stubs/server/standin.py --state .standin --data stubs/data

listens on 127.0.0.1 (or --ip) :80 (http) and :443 (https) and writes into --state: hosts, truststore.p12
(password changeit), cert.pem, key.pem and, once it serves, ready.
"""
import argparse, http.server, importlib, json, os, re, ssl, subprocess, sys, threading
from urllib.parse import urlsplit, parse_qs

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
AREAS = [m[:-3] for m in sorted(os.listdir(os.path.dirname(os.path.abspath(__file__))))
         if m.startswith("area_") and m.endswith(".py")]
ROUTES = []   # (method, host, path regex, handler(req, match))
HOSTS = set()
DATA_DIR = "."


def route(method, hosts, path, first=False):
    """Registers a handler for a method, one or more hosts and a path regex; first puts it ahead of
    the routes registered so far (such as another area's catch-all)."""
    hosts = [hosts] if isinstance(hosts, str) else list(hosts)
    HOSTS.update(hosts)

    def wrap(fn):
        for h in hosts:
            ROUTES.insert(0 if first else len(ROUTES), (method, h, re.compile(path + "$"), fn))
        return fn
    return wrap


class Request:
    """What a handler sees of one request, and how it answers."""

    def __init__(self, handler, body):
        self.handler = handler
        parts = urlsplit(handler.path)
        self.method = handler.command
        self.host = (handler.headers.get("Host") or "").split(":")[0]
        self.path = parts.path
        self.query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        self.raw_query = parts.query
        self.headers = handler.headers
        self.body = body
        self.status, self.out_headers, self.out = 200, {}, b""

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body.decode("utf-8", "replace")).items()}

    def json_body(self):
        return json.loads(self.body.decode("utf-8") or "null")

    def cookies(self):
        jar = {}
        for part in (self.headers.get("Cookie") or "").split(";"):
            if "=" in part:
                k, v = part.strip().split("=", 1)
                jar[k] = v
        return jar

    def send(self, body, status=200, ctype="application/json", headers=None):
        if not isinstance(body, (bytes, str)):
            body = json.dumps(body)
        self.out = body.encode("utf-8") if isinstance(body, str) else body
        self.status = status
        self.out_headers = dict(headers or {})
        self.out_headers.setdefault("Content-Type", ctype)
        return self


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("standin %s %s\n" % (self.headers.get("Host"), fmt % args))

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        req = Request(self, self.rfile.read(length) if length else b"")
        for method, host, pattern, fn in ROUTES:
            m = pattern.match(req.path)
            if method in (req.method, "*") and host == req.host and m:
                try:
                    fn(req, m)
                except Exception as e:  # a broken answer is a 500, not a dead server
                    req.send({"error": str(e)}, 500)
                break
        else:
            req.send({"error": "no route for %s %s%s" % (req.method, req.host, req.path)}, 404)
        self.send_response(req.status)
        for k, v in req.out_headers.items():
            for one in (v if isinstance(v, list) else [v]):
                self.send_header(k, one)
        self.send_header("Content-Length", str(len(req.out)))
        self.end_headers()
        if req.method != "HEAD":
            self.wfile.write(req.out)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = do_OPTIONS = handle_any


def make_certificate(state, ip):
    names = sorted(HOSTS | {"localhost"})
    cert, key = os.path.join(state, "cert.pem"), os.path.join(state, "key.pem")
    # the address also as a DNS name: the platform's legacy HTTP client checks the name it
    # connected to, which its connection operator passes as the address
    san = ",".join("DNS:" + n for n in names) + ",IP:" + ip + ",DNS:" + ip
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-subj", "/CN=standin", "-addext", "subjectAltName=" + san,
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    store = os.path.join(state, "truststore.p12")
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", cert,
                    "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)
    with open(os.path.join(state, "hosts"), "w") as f:
        for n in names:
            f.write("%s %s\n" % (ip, n))
    return cert, key


def main():
    global DATA_DIR
    ap = argparse.ArgumentParser()
    ap.add_argument("--state", default=".standin")
    ap.add_argument("--data", default=os.path.join(os.path.dirname(__file__), "..", "data"))
    ap.add_argument("--http", type=int, default=80)
    ap.add_argument("--https", type=int, default=443)
    ap.add_argument("--ip", default="127.0.0.1", help="loopback address to listen on and map hosts to")
    args = ap.parse_args()
    DATA_DIR = os.path.abspath(args.data)
    os.makedirs(args.state, exist_ok=True)
    for area in AREAS:
        importlib.import_module(area)
    cert, key = make_certificate(args.state, args.ip)
    plain = http.server.ThreadingHTTPServer((args.ip, args.http), Handler)
    secure = http.server.ThreadingHTTPServer((args.ip, args.https), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    secure.socket = ctx.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    open(os.path.join(args.state, "ready"), "w").close()
    secure.serve_forever()


if __name__ == "__main__":
    sys.modules["standin"] = sys.modules[__name__]
    main()
