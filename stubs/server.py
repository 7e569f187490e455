#!/usr/bin/env python3
"""Stand-in for the organisation's request server, for trying and testing the program here.

    python3 stubs/server.py PORT DATA_DIR OUT_DIR

Listens on 127.0.0.1:PORT under /api/ (server.url = http://127.0.0.1:PORT/api/). The requests and
their files come from DATA_DIR (richieste.json, and each document's file by its original name);
closed requests are kept in memory until the server stops, and uploaded signed files are stored
in OUT_DIR/<request id>/.
"""
import base64
import json
import os
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT, DATA_DIR, OUT_DIR = int(sys.argv[1]), sys.argv[2], sys.argv[3]
with open(os.path.join(DATA_DIR, "richieste.json"), encoding="utf-8") as f:
	RICHIESTE = json.load(f)
DOCUMENTI = {d["id"]: d for r in RICHIESTE for d in r["documenti"]}
chiuse = set()


class Handler(BaseHTTPRequestHandler):

	def reply(self, status, body):
		data = json.dumps(body).encode()
		self.send_response(status)
		self.send_header("Content-Type", "application/json")
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)

	def do_GET(self):
		url = urllib.parse.urlsplit(self.path)
		if url.path == "/api/richieste":
			base = "http://127.0.0.1:%d/api/documenti/" % PORT
			aperte = [dict(r, documenti=[dict(d, temporary_url=base + str(d["id"])) for d in r["documenti"]])
					for r in RICHIESTE if r["id"] not in chiuse]
			return self.reply(200, {"data": aperte})
		if url.path.startswith("/api/documenti/"):
			documento = DOCUMENTI.get(int(url.path.rsplit("/", 1)[1]))
			percorso = documento and os.path.join(DATA_DIR, os.path.basename(documento["nome_file_originale"]))
			if not percorso or not os.path.isfile(percorso):
				return self.reply(404, {"errore": "documento sconosciuto"})
			with open(percorso, "rb") as f:
				data = f.read()
			self.send_response(200)
			self.send_header("Content-Type", "application/octet-stream")
			self.send_header("Content-Length", str(len(data)))
			self.end_headers()
			return self.wfile.write(data)
		self.reply(404, {"errore": "percorso sconosciuto"})

	def do_POST(self):
		body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
		aperte = [r["id"] for r in RICHIESTE if r["id"] not in chiuse]
		if self.path == "/api/richieste/upload":
			documento = json.loads(body)
			if int(documento["rid"]) not in aperte:
				return self.reply(404, {"errore": "richiesta sconosciuta"})
			cartella = os.path.join(OUT_DIR, str(int(documento["rid"])))
			os.makedirs(cartella, exist_ok=True)
			with open(os.path.join(cartella, os.path.basename(documento["nomeFile"])), "wb") as f:
				f.write(base64.b64decode(documento["b64data"]))
			return self.reply(201, {"id": documento["id"], "nome_file": documento["nomeFile"]})
		if self.path == "/api/richieste/chiudi":
			campi = urllib.parse.parse_qs(body.decode())
			rid = int(campi.get("richiesta_id", ["0"])[0])
			if rid not in aperte:
				return self.reply(404, {"errore": "richiesta sconosciuta"})
			chiuse.add(rid)
			return self.reply(201, {"chiusa": rid})
		if self.path == "/api/richieste/prova/chiudi":
			chiuse.update(aperte)
			return self.reply(201, {"chiuse": aperte})
		self.reply(404, {"errore": "percorso sconosciuto"})

	def log_message(self, format, *args):
		sys.stderr.write("server: " + format % args + "\n")


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
