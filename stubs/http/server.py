#!/usr/bin/env python3
"""Stand-in for the SDK's HTTP services (KFConstants UPLOAD_* and RESTAPI_*), which can't be had.

- POST .../uploadAndroidImage.php, .../uploadAndroidVoice.php (and the simple app's
  .../androidUpload.php): stores the multipart field
  "uploadedfile" under <data>/files/ and answers, for an image, <img src="URL"> and, for a voice
  file, the URL; GET /files/<name> serves the stored file back.
- GET /api/apis/<name>.php?...: appends "<name>?<query>" to <data>/rest.log and answers 200.
- GET /admin/index.php/app/validate: an app-key check is a licence check, so it always refuses
  (an empty JSON array).
<data> is $SUPPORT_DESK_DATA/http (default /tmp/support-desk/http). Listens on 127.0.0.1:80
(or the port given as the first argument); the names point here through stubs/hosts.
"""
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, unquote

DATA = os.path.join(os.environ.get("SUPPORT_DESK_DATA", "/tmp/support-desk"), "http")
FILES = os.path.join(DATA, "files")


class Handler(BaseHTTPRequestHandler):

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return body
                body += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length", "0")))

    def answer(self, status, body, content_type="text/plain; charset=utf-8"):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        path = urlsplit(self.path).path
        match = re.search(r"boundary=(.+)", self.headers.get("Content-Type", ""))
        if not path.endswith(("uploadAndroidImage.php", "uploadAndroidVoice.php", "androidUpload.php")) or not match:
            self.answer(404, "not found")
            return
        boundary = match.group(1).strip().strip('"').encode()
        for part in self.read_body().split(b"--" + boundary):
            head, _, content = part.partition(b"\r\n\r\n")
            field = re.search(rb'name="([^"]*)"(?:; filename="([^"]*)")?', head)
            if not field or field.group(1) != b"uploadedfile":
                continue
            name = os.path.basename(unquote((field.group(2) or b"upload").decode("utf-8", "replace")))
            name = "%d_%s" % (int(time.time() * 1000), name)
            with open(os.path.join(FILES, name), "wb") as out:
                out.write(content[:-2] if content.endswith(b"\r\n") else content)
            url = "http://%s/files/%s" % (self.headers.get("Host", "upload.support-desk.example"), name)
            self.answer(200, '<img src="%s">' % url if path.endswith("Image.php") else url)
            return
        self.answer(400, "no uploadedfile")

    def do_GET(self):
        parts = urlsplit(self.path)
        if parts.path.startswith("/files/"):
            file_path = os.path.join(FILES, os.path.basename(unquote(parts.path)))
            if os.path.isfile(file_path):
                with open(file_path, "rb") as f:
                    self.answer(200, f.read(), "application/octet-stream")
            else:
                self.answer(404, "not found")
        elif parts.path.startswith("/api/apis/"):
            with open(os.path.join(DATA, "rest.log"), "a") as log:
                log.write("%s?%s\n" % (os.path.basename(parts.path), parts.query))
            self.answer(200, "ok")
        elif parts.path.endswith("/app/validate"):
            self.answer(200, "[]", "application/json")
        else:
            self.answer(404, "not found")

    def log_message(self, fmt, *args):
        sys.stderr.write("http stand-in: " + (fmt % args) + "\n")


if __name__ == "__main__":
    os.makedirs(FILES, exist_ok=True)
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
