#!/usr/bin/env python3
"""Panel stand-in for running LordsNotifier on this machine; it is NOT the real panel.

A small in-memory imitation of the remote panel the app controls: every path of
data/api/LordsApiService.kt, stand-in sign-in pages (Google, Facebook, IGG) and the update feed.
State lives in memory and is lost on exit. Python 3 standard library only.

  python3 stubs/panel.py --port 8765             # API on http://127.0.0.1:8765/
  python3 stubs/panel.py --port 8765 --feed-port 443 --cert cert.pem --key key.pem
                                                 # plus the update feed over HTTPS (see the README)
"""
import argparse, datetime as dt, hashlib, json, os, random, re, secrets, ssl, sys, threading, time, traceback
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CATALOG = json.load(open(os.path.join(HERE, "..", "src", "main", "assets", "operativa.json"), encoding="utf-8"))
ENUMS, CHIPS, RANGES = CATALOG.get("enums", {}), CATALOG.get("chips", {}), CATALOG.get("ranges", {})
LIMA = dt.timezone(dt.timedelta(hours=-5))
PAGE_SIZE = 5
LOCK = threading.RLock()
IGG_HOSTS = ("account.igg.com", "accounts.igg.com", "passport.igg.com")
LOOPBACK = "http://127.0.0.1:47819/"  # GoogleLoopback.PORT
HEX32, UUID = r"[a-f0-9]{32}", r"[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"
IGG = r"[1-9][0-9]{0,18}"

USERS, SESSIONS, CHALLENGES, BOTS = {}, {}, {}, {}  # id->user, token->session, challenge->MFA step, igg->bot
PROVISIONS, ATTEMPTS, IMPORTS = {}, {}, {}          # request_id->commit, attempt id->login attempt, request_id->job
OPTS = argparse.Namespace(session_ttl=43200, mfa_code="")
FEED = {}

# Keys GuildFestResourceSettings edits that operativa.json does not label: int keys with their cap, bool keys.
GF_INTS = {"guildfest_buy_max_attempts": 7, "guildfest_buy_max_gems": 100000, "guildfest_event_gem_budget": 100000}
GF_INTS.update({f"guildfest_{k}": 0 for k in ("speedup_mission_minutes", "speedup_daily_minutes", "speedup_reserve_minutes",
                                              "guild_coins_mission_max", "guild_coins_daily_max", "guild_coins_reserve")})
GF_INTS.update({f"guildfest_{w}_reset_{k}": 0 for w in ("admin", "guild") for k in ("mission_max", "daily_max", "reserve")})
GF_BOOLS = {"guildfest_research_gems_enabled", "guildfest_stars_enabled", "guildfest_hell_resources_enabled",
            "guildfest_admin_reset_enabled", "guildfest_guild_reset_enabled"}
INT_LISTS = {"hunt_monster_ids", "forge_gear_queue", "forge_material_queue"}  # read by panels, no label
MONSTERS = ["Bestia de Hielo", "Gárgola", "Reina Abeja", "Hechicero Nocturno", "Golem de Roca"]
GF_MISSIONS = [(3, "Cazar monstruos", "hunt", 100, 400), (5, "Recolectar recursos", "gather", 80, 300),
               (7, "Abrir cofre de botín", None, 50, 200), (9, "Entrenar tropas", "train", 120, 500),
               (11, "Ganar batallas de Coliseo", "colosseum", 60, 240)]
ITEMS = [(101, "Acelerador 1h"), (102, "Cofre de gemas"), (103, "Estrella sagrada")]
RESOURCES = ["Comida", "Piedra", "Madera", "Mineral", "Oro"]
RIVALS = ["DarkLord", "Vex", "Kaelthar", "Nyx", "Brann", "Seraphine", "Morgul", "Ysolde"]


class Fail(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def need(cond, message, status=400):
    if not cond:
        raise Fail(status, message)


def now():
    return time.time()


def lima_now():
    return dt.datetime.now(LIMA).replace(microsecond=0)


def today():
    return lima_now().date()


def add_months(day, months):
    y, m = divmod(day.month - 1 + months, 12)
    for d in (31, 30, 29, 28):
        try:
            return dt.date(day.year + y, m + 1, min(day.day, d))
        except ValueError:
            pass


def is_int(v):
    return isinstance(v, int) and not isinstance(v, bool)


def match(v, pattern):
    return isinstance(v, str) and re.fullmatch(pattern, v) is not None


# ---------------------------------------------------------------- seed data

def default_config(rng):
    """Every labelled key of operativa.json with a value of its kind, plus the keys only panels read."""
    cfg = {}
    for key in CATALOG["labels"]:
        if key in ENUMS:
            cfg[key] = ENUMS[key][0][0]
        elif key in CHIPS:
            cfg[key] = sorted(rng.sample([c[0] for c in CHIPS[key]], rng.randint(1, min(3, len(CHIPS[key])))))
        elif key in RANGES:
            lo, hi = RANGES[key]
            cfg[key] = rng.randint(lo, lo + (hi - lo) // 2)
        else:
            cfg[key] = rng.random() < 0.6
    cfg.update({k: rng.randint(0, cap or 600) for k, cap in GF_INTS.items()})
    cfg.update({k: rng.random() < 0.5 for k in GF_BOOLS})
    cfg["gather_preferred_types"] = sorted(rng.sample([c[0] for c in CHIPS["gather_preferred_types"]], rng.randint(0, 2)))
    cfg.update(hunt_monster_ids=[], forge_gear_queue=[rng.randint(200, 260) for _ in range(rng.randint(0, 3))],
               forge_material_queue=[rng.randint(300, 360) for _ in range(rng.randint(0, 2))])
    cfg["guildfest_plan"] = {"version": 1, "take_enabled": True, "delete_enabled": False,
                             "take": {"3": {"on": True, "min": 100, "max": 400}}, "delete": {}}
    return cfg


def add_user(name, username, email, phone, password, admin=False, mfa=False):
    uid = max(USERS, default=0) + 1
    USERS[uid] = dict(id=uid, name=name, username=username, email=email, phone=phone, password=password,
                      admin=admin, mfa=mfa, created=now() + uid)
    return USERS[uid]


def add_bot(owner, igg=None, name=None, **state):
    while igg is None or igg in BOTS:  # a new account gets a free IGG ID
        igg = str(random.randint(1_000_000_000, 1_999_999_999))
    rng = random.Random(igg)
    bot = dict(igg_id=igg, owner=owner, name=name or f"Señor {igg[-4:]}", guild_tag=rng.choice(["RNX", "ABC", "K9", None]),
               gems=rng.randint(500, 90000), power=rng.randint(3, 90) * 1_000_000, shield_active=True, running=True,
               connection_state="connected", connect_at=0, access_state="ready", plan="monthly", never_expires=False,
               expiration=today() + dt.timedelta(days=rng.randint(10, 60)), kingdom=rng.randint(100, 900),
               x=rng.randint(1, 511), y=rng.randint(1, 1023), config=default_config(rng), revives={}, arena_left=5,
               leader={"status": "free", "captor": None, "observed": now() - 300},
               arena=[[RIVALS[i], rng.randint(2, 30) * 500_000] for i in rng.sample(range(len(RIVALS)), 3)],
               familiars={"familiars": [{"name": n, "level": rng.randint(10, 80)} for n in ("Gryphon", "Mecha Trojan", "Terrorthorn")]},
               items={i: rng.randint(0, 40) for i, _ in ITEMS}, bank=[rng.randint(50, 3000) * 1000 for _ in RESOURCES], started=now())
    bot.update(state)
    BOTS[igg] = bot
    return bot


def seed():
    add_user("Administrador RNX", "admin", "admin@rnx.test", "+51900000001", "admin12345", admin=True)
    people = [("Lucía Ramos", "lucia"), ("Carlos Mendoza", "carlos"), ("María Torres", "maria"), ("Jorge Castillo", "jorge"),
              ("Ana Quispe", "ana"), ("Pedro Huamán", "pedro"), ("Sofía Vargas", "sofia")]
    ids = {u: add_user(n, u, f"{u}@example.test", f"+519{i}{i}{i}{i}{i}{i}{i}{i}", "cliente123", mfa=u == "carlos")["id"]
           for i, (n, u) in enumerate(people, 1)}
    day, off = dt.timedelta(days=1), dict(running=False, connection_state="disconnected")
    add_bot(ids["lucia"], "1100000001", "Reina del Norte", leader={"status": "executed", "captor": "[ABC]Dragón", "observed": now() - 600})
    add_bot(ids["lucia"], "1100000002", "Lucía Farm", connection_state="paused", shield_active=False)
    add_bot(ids["lucia"], "1100000003", "Granja Sur", access_state="renew", **off)
    add_bot(ids["carlos"], "1200000001", "Carlos Main", shield_active=False, leader={"status": "captured", "captor": "[K9]Vórtice", "observed": now() - 900})
    add_bot(ids["carlos"], "1200000002", "Carlos Alt", **off)
    add_bot(ids["maria"], "1300000001", "María Demo", plan="demo", expiration=today() + day)
    add_bot(ids["jorge"], "1400000001", "Jorge Viejo", expiration=today() - 3 * day, **off)
    add_bot(ids["pedro"], "1500000001", "Pedro K", connection_state="scheduled_offline")
    add_bot(ids["pedro"], "1500000002", "Pedro Revisión", access_state="review", **off)
    add_bot(ids["sofia"], "1600000001", "Sofía Admin", plan="administrative", never_expires=True, expiration=None)


# ---------------------------------------------------------------- views

def connection(bot):
    if bot["connection_state"] == "connecting" and now() >= bot["connect_at"]:
        bot["connection_state"] = "connected"
    return bot["connection_state"]


def remaining(bot):
    return None if bot["expiration"] is None else (bot["expiration"] - today()).days


def expired(bot):
    return not bot["never_expires"] and (remaining(bot) or 0) < 0


def online(bot):
    return bot["running"] and connection(bot) == "connected"


def leader_view(bot):
    """The leader as the engine sees it; a revive request walks requested -> sent -> done and frees the leader."""
    l, req = bot["leader"], None
    if l.get("request_id"):
        r = bot["revives"][l["request_id"]]
        age = now() - r["at"]
        r["status"] = "requested" if age < 5 else "sent" if age < 15 else "done"
        if r["status"] == "done" and l["status"] == "executed":
            l.update(status="free", captor=None, observed=r["at"] + 15)
        req = {"status": r["status"], "at": int(r["at"])}
    if online(bot):
        l["observed"] = now()
    status = l["status"] if online(bot) else "unknown"
    return {"state": status, "status": status, "captor": l["captor"] if status == "captured" else None,
            "observed_at": int(l["observed"]), "can_request": status == "executed" and not req,
            "engine_ready": online(bot), "request": req}


def bot_view(bot):
    exp = bot["expiration"]
    view = dict(igg_id=bot["igg_id"], name=bot["name"], guild_tag=bot["guild_tag"], gems=bot["gems"],
                shield_active=bot["shield_active"], running=bot["running"], service_blacklisted=False,
                access_state=bot["access_state"], connection_state=connection(bot), never_expires=bot["never_expires"],
                plan=bot["plan"], subscription_state="expired" if expired(bot) else "active", remaining_days=remaining(bot),
                expiration_date=exp and exp.isoformat(), last_update=(lima_now() - dt.timedelta(seconds=1)).isoformat(),
                reading_fresh=True, remote_status_fresh=True, kingdom=bot["kingdom"],
                position={"map_label": f"K{bot['kingdom']}", "x": bot["x"], "y": bot["y"]})
    if bot["leader"].get("request_id"):
        view["leader"] = leader_view(bot)
    return view


def client_row(u):
    return {k: u[k] for k in ("id", "name", "username", "email", "phone")} | {
        "managed_accounts": sum(b["owner"] == u["id"] for b in BOTS.values())}


def check_value(key, v):
    """A config value must have the kind operativa.json (or the Guild Fest panel) gives its key."""
    need(not re.search(CATALOG["blocked_pattern"], key), f"La clave {key} no se puede cambiar desde la app.")
    if key in ENUMS:
        need(any(v == c[0] and type(v) is type(c[0]) for c in ENUMS[key]), f"Valor no permitido para {key}.")
    elif key in CHIPS:
        need(isinstance(v, list) and all(is_int(x) and x in {c[0] for c in CHIPS[key]} for x in v), f"{key}: valores no válidos.")
        need(key != "hunt_levels" or v, "Elige al menos un nivel a cazar.")
    elif key in RANGES:
        lo, hi = RANGES[key]
        need(is_int(v) and lo <= v <= hi, f"{key} debe estar entre {lo} y {hi}.")
    elif key in GF_INTS:
        need(is_int(v) and 0 <= v <= (GF_INTS[key] or 2**31 - 1), f"{key} fuera de rango.")
    elif key in INT_LISTS:
        need(isinstance(v, list) and all(map(is_int, v)), f"{key} debe ser una lista de números.")
    elif key == "guildfest_plan":
        need(isinstance(v, dict) and all(isinstance(v.get(k, {}), dict) for k in ("take", "delete")), "guildfest_plan no es válido.")
    else:
        need(key in CATALOG["labels"] or key in GF_BOOLS, f"Clave desconocida: {key}")
        need(isinstance(v, bool), f"{key} debe ser verdadero o falso.")


# ---------------------------------------------------------------- endpoints

ROUTES, OPEN = {}, set()


def route(method, path, public=False):
    def add(fn):
        ROUTES[(method, "/" + path)] = fn
        if public:
            OPEN.add(fn)
        return fn
    return add


@route("GET", "api/admin/session")
def h_session(req):
    return {"authenticated": True, "administrator": req.user["admin"], "name": req.user["name"], "id": req.user["id"]}


@route("POST", "api/service/login", public=True)
def h_login(req):
    ident, password = req.body.get("identifier"), req.body.get("password")
    need(isinstance(ident, str) and ident.strip() and isinstance(password, str), "Escribe tu usuario y tu contraseña.")
    ident, digits = ident.strip().lower(), re.sub(r"\D", "", ident)
    u = next((u for u in USERS.values() if ident in (u["username"], u["email"])
              or len(digits) >= 6 and re.sub(r"\D", "", u["phone"]).endswith(digits)), None)
    need(u is not None and secrets.compare_digest(u["password"], password), "Usuario o contraseña incorrectos.", 401)
    if not u["mfa"]:
        return req.login(u)
    challenge, csrf = secrets.token_urlsafe(24), secrets.token_hex(16)
    CHALLENGES[challenge] = {"uid": u["id"], "csrf": csrf, "until": now() + 300}
    return {"mfa_required": True, "challenge": challenge, "csrf": csrf}


@route("POST", "api/service/login/mfa", public=True)
def h_mfa(req):
    b = req.body
    ch = CHALLENGES.get(b.get("challenge") or "")
    need(ch is not None and ch["until"] > now(), "El código expiró. Vuelve a entrar.", 401)
    need(b.get("csrf") == ch["csrf"], "La verificación no es válida. Vuelve a entrar.", 403)
    need(match(b.get("code"), r"[A-Za-z0-9]{6,16}"), "El código debe tener de 6 a 16 letras o números.")
    need(b["code"] == OPTS.mfa_code, "Código incorrecto.", 401)
    del CHALLENGES[b["challenge"]]
    return req.login(USERS[ch["uid"]])


@route("POST", "api/service/logout", public=True)
def h_logout(req):
    SESSIONS.pop(req.token or "", None)
    req.cookies_out.append("session=; Path=/; Max-Age=0; HttpOnly")
    return {"ok": True}


def new_account(b):
    name, email, phone, password = (b.get(k) for k in ("name", "email", "phone", "password"))
    need(all(isinstance(v, str) for v in (name, email, phone, password)), "Faltan datos.")
    name, email, phone = name.strip(), email.strip().lower(), phone.strip()
    need(len(name) >= 2, "Escribe un nombre.")
    need(match(email, r"[^@\s]+@[^@\s]+\.[^@\s]+"), "Correo no válido.")
    need(match(phone, r"\+?[0-9 ]{6,20}"), "Teléfono no válido.")
    need(len(password) >= 6, "La contraseña debe tener al menos 6 caracteres.")
    digits = re.sub(r"\D", "", phone)
    need(all(u["email"] != email and re.sub(r"\D", "", u["phone"]) != digits for u in USERS.values()),
         "Ya existe una cuenta con ese correo o teléfono.", 409)
    return add_user(name, f"cliente{max(USERS) + 1}", email, phone, password)


@route("POST", "api/service/register", public=True)
def h_register(req):
    need(req.body.get("language") in ("es", "en"), "Idioma no válido.")
    u = new_account(req.body)
    return {"ok": True, "id": u["id"], "message": f"Cuenta creada. Entra con {u['email']}."}


@route("POST", "api/admin/create-client")
def h_create_client(req):
    req.admin_only()
    u = new_account(req.body)
    return {"ok": True, "client": client_row(u), "message": f"Cliente {u['name']} creado."}


@route("GET", "api/service/clients")
def h_clients(req):
    req.admin_only()
    q = req.query
    search, offset, order = q.get("search", "").strip().lower(), q.get("offset", "0"), q.get("order", "recent")
    need(offset.isdigit() and order in ("recent", "name"), "offset u orden no válido.")
    rows = [u for u in USERS.values() if not u["admin"] and any(search in u[k].lower() for k in ("name", "username", "email", "phone"))]
    rows.sort(key=(lambda u: -u["created"]) if order == "recent" else (lambda u: u["name"].lower()))
    offset = int(offset)
    return {"clients": [client_row(u) for u in rows[offset:offset + PAGE_SIZE]], "total": len(rows), "offset": offset, "page_size": PAGE_SIZE}


@route("GET", "api/home")
def h_home(req):
    cid, me = req.query.get("client_id") or "", req.user
    if me["admin"] and cid:
        need(cid.isdigit() and int(cid) in USERS and not USERS[int(cid)]["admin"], "Cliente no encontrado.", 404)
    need(me["admin"] or cid in ("", str(me["id"])), "No puedes ver los bots de otro cliente.", 403)
    owner = int(cid) if cid else None if me["admin"] else me["id"]
    return {"bots": [bot_view(b) for b in sorted(BOTS.values(), key=lambda b: b["igg_id"]) if owner in (None, b["owner"])]}


@route("GET", "api/config")
def h_config(req):
    return dict(req.bot()["config"])


@route("POST", "api/operativa/config")
def h_save_config(req):
    bot = req.bot()
    need(req.body, "No hay cambios para guardar.")
    for key, value in req.body.items():
        check_value(key, value)
    bot["config"].update(req.body)
    return dict(bot["config"])


def control(action):
    def handler(req):
        bot = req.bot()
        if action == "stop":
            bot.update(running=False, connection_state="disconnected")
        else:
            need(bot["access_state"] == "ready", "La cuenta necesita renovar su acceso antes de iniciar.", 409)
            need(not expired(bot), "La suscripción venció: renueva el plan para iniciar.", 409)
            if action == "resume" or not online(bot):
                bot.update(running=True, connection_state="connecting", connect_at=now() + 6)
        return {"ok": True, "igg_id": bot["igg_id"], "running": bot["running"], "connection_state": connection(bot),
                "message": {"start": "Inicio enviado.", "stop": "Bot detenido.", "resume": "Reanudación enviada."}[action]}
    return handler


route("POST", "api/instance/start")(control("start"))
route("POST", "api/instance/stop")(control("stop"))
route("POST", "api/resume")(control("resume"))


@route("POST", "api/operativa/arena")
def h_arena(req):
    bot, idx = req.bot(), req.body.get("target_index")
    need(is_int(idx) and 0 <= idx < len(bot["arena"]), "Objetivo de Coliseo no válido.")
    need(online(bot), "El bot debe estar conectado para desafiar.", 409)
    need(bot["arena_left"] > 0, "No quedan desafíos de Coliseo hoy.", 409)
    bot["arena_left"] -= 1
    name, power = bot["arena"][idx]
    won = power < bot["power"]
    return {"ok": True, "won": won, "attempts_left": bot["arena_left"], "message": f"Desafío contra {name}: {'victoria' if won else 'derrota'}."}


@route("GET", "api/operativa")
def h_operativa(req):
    bot = req.bot()
    return {"arena_targets": [{"index": i, "name": n, "power": p} for i, (n, p) in enumerate(bot["arena"])],
            "monsters": [{"id": i, "name": n} for i, n in enumerate(MONSTERS, 1)]}


@route("GET", "api/operativa/familiars")
def h_familiars(req):
    return req.bot()["familiars"]


@route("POST", "api/operativa/familiars")
def h_save_familiars(req):
    fams = req.bot()["familiars"]
    fams.update(req.body)
    return fams


@route("GET", "api/guildfest-inventory")
def h_guildfest(req):
    bot = req.bot()
    return {"items": [{"id": i, "name": n, "count": bot["items"][i]} for i, n in ITEMS],
            "missions": [{"type": t, "name": n, "auto": r is not None and bot["config"].get(f"{r}_enabled", True) is True,
                          "routine": r, "lo": lo, "hi": hi, "h_lo": 0, "h_hi": hi // 8} for t, n, r, lo, hi in GF_MISSIONS]}


@route("GET", "api/bank")
def h_bank(req):
    bot = req.bot()
    cfg, hours = bot["config"], (now() - bot["started"]) / 3600
    share = (100 - cfg.get("bank_reserve_percent", 0)) / 100 if cfg.get("bank_enabled") else 0
    return {"resources": [{"name": n, "amount": int(a * (1 + 0.01 * hours * share))} for n, a in zip(RESOURCES, bot["bank"])]}


@route("GET", "api/darknest-recommendations")
def h_darknest(req):
    bot = req.bot()
    cfg, level = bot["config"], min(5, 1 + bot["power"] // 20_000_000)
    recs = [{"name": f"Fortaleza oscura Nv {lv}", "text": f"Agrupar con {min(6, cfg.get('gather_max_marches', 1) + level - lv)} marchas"}
            for lv in range(level, 0, -1)]
    return {"recommendations": recs[:max(1, cfg.get("darknest_max_rallies", 1))] if cfg.get("darknest_enabled") else []}


@route("GET", "api/operativa/leader")
def h_leader(req):
    return leader_view(req.bot())


@route("POST", "api/operativa/leader-revive")
def h_revive(req):
    bot, rid = req.bot(), req.body.get("request_id")
    need(match(rid, UUID), "request_id no válido.")
    if rid not in bot["revives"]:  # the same request_id again changes nothing
        view = leader_view(bot)
        need(view["engine_ready"], "El bot debe estar conectado para pedir la resurrección.", 409)
        need(view["can_request"], "El líder no está ejecutado o ya hay una resurrección en curso.", 409)
        bot["revives"][rid] = {"at": now(), "status": "requested"}
        bot["leader"]["request_id"] = rid
    view = leader_view(bot)
    return {"ok": True, "request_id": rid, "status": bot["revives"][rid]["status"], "leader": view}


@route("POST", "api/admin/provision")
def h_provision(req):
    req.admin_only()
    b = req.body
    igg, cid, rid, preview, permanent, months = (b.get(k) for k in ("igg_id", "client_id", "request_id", "preview", "permanent", "months"))
    need(match(rid, HEX32), "request_id no válido.")
    need(match(igg, IGG), "IGG ID no válido.")
    client = USERS.get(cid) if is_int(cid) else None
    need(client is not None and not client["admin"], "Cliente no encontrado.", 404)
    need(isinstance(preview, bool) and isinstance(permanent, bool), "preview y permanent deben ser verdadero o falso.")
    need(permanent or is_int(months) and 1 <= months <= 36, "Elige entre 1 y 36 meses.")
    if rid in PROVISIONS:  # an already committed request answers the same again
        need(PROVISIONS[rid]["igg_id"] == igg and PROVISIONS[rid]["client_id"] == cid, "request_id ya usado con otros datos.", 409)
        return PROVISIONS[rid]
    bot = BOTS.get(igg)
    need(bot is None or bot["owner"] == cid, "Esa cuenta ya pertenece a otro cliente.", 409)
    exp = bot and bot["expiration"]
    date_to = None if permanent else add_months(max(today(), exp or today()), months)
    answer = {"ok": True, "igg_id": igg, "client_id": cid, "request_id": rid, "applied": False,
              "days": date_to and (date_to - today()).days, "date_to": date_to and date_to.isoformat(),
              "current_expiration_date": exp and exp.isoformat(), "client_name": client["name"],
              "message": ("Plan permanente" if permanent else f"{months} mes(es): vence el {date_to.isoformat()}")
                         + (" · cuenta nueva, pendiente de importar" if bot is None else "")}
    if preview:
        return answer
    need("expected_expiration_date" in b, "Falta expected_expiration_date.")
    need(b["expected_expiration_date"] == answer["current_expiration_date"], "El vencimiento cambió desde la revisión. Revisa de nuevo.", 409)
    bot = bot or add_bot(cid, igg, access_state="import_pending", running=False, connection_state="disconnected")
    bot.update(never_expires=permanent, plan="administrative" if permanent else "monthly", expiration=date_to)
    answer.update(applied=True, message="Aplicado: " + answer["message"])
    PROVISIONS[rid] = answer
    return answer


def import_owner(req):
    cid = req.body.get("client_id")
    need(isinstance(req.body.get("start_bot"), bool), "start_bot debe ser verdadero o falso.")
    if cid is None:
        return req.user["id"]
    need(is_int(cid) and (req.user["admin"] or cid == req.user["id"]), "No puedes importar para otro cliente.", 403)
    need(cid in USERS and not USERS[cid]["admin"], "Cliente no encontrado.", 404)
    return cid


@route("POST", "api/mobile-login/start")
def h_mobile_start(req):
    b = req.body
    need(b.get("provider") in ("google", "facebook", "igg_account"), "Proveedor no válido.")
    owner, renew = import_owner(req), b.get("renew_igg")
    if renew is not None:
        need(renew in BOTS, "La cuenta a renovar no existe.", 404)
        need(req.user["admin"] or BOTS[renew]["owner"] == req.user["id"], "La cuenta a renovar no es tuya.", 403)
        owner = BOTS[renew]["owner"]
    aid = secrets.token_hex(12)
    ATTEMPTS[aid] = dict(provider=b["provider"], uid=req.user["id"], owner=owner, renew=renew, start_bot=b["start_bot"],
                         code=secrets.token_urlsafe(12), until=now() + 1200, request_id=secrets.token_hex(16), finished=False)
    return {"id": aid, "auth_url": f"http://{req.host}/auth/{b['provider'].replace('_account', '')}?attempt={aid}",
            "request_id": ATTEMPTS[aid]["request_id"]}


@route("POST", "api/mobile-login/finish")
def h_mobile_finish(req):
    aid, final = req.body.get("attempt_id"), req.body.get("final_url")
    a = ATTEMPTS.get(aid or "")
    need(a is not None and a["uid"] == req.user["id"], "El acceso no existe. Vuelve a empezar.", 404)
    if not a["finished"]:
        need(a["until"] > now(), "El acceso venció. Vuelve a empezar.", 410)
        need(isinstance(final, str) and final.startswith("http"), "Falta la dirección final.")
        u = urlsplit(final)
        p = {k: v[0] for k, v in parse_qs(u.query + "&" + u.fragment).items()}
        need("error" not in p, f"El proveedor rechazó el acceso ({p.get('error')}). Vuelve a empezar.")
        need({"google": final.startswith(LOOPBACK), "facebook": "login_success" in u.path,
              "igg_account": u.scheme == "https" and u.hostname in IGG_HOSTS and u.path == "/embed/result"}[a["provider"]],
             "La dirección no es la del final del acceso. Vuelve a empezar.")
        need(p.get("code") == a["code"] and p.get("state") == aid, "La dirección no corresponde a este acceso. Vuelve a empezar.")
        a["finished"] = True
        IMPORTS[a["request_id"]] = dict(owner=a["owner"], igg=a["renew"], start_bot=a["start_bot"], polls=0, terminal=False, saved=False)
    return {"request_id": a["request_id"]}


@route("POST", "api/account/import")
def h_import(req):
    b = req.body
    need(match(b.get("request_id"), HEX32), "request_id no válido.")
    need(isinstance(b.get("credentials"), dict) and b["credentials"], "Faltan las credenciales.")
    need(match(b.get("igg_id"), IGG), "IGG ID no válido.")
    owner = import_owner(req)
    IMPORTS.setdefault(b["request_id"], dict(owner=owner, igg=b["igg_id"], start_bot=b["start_bot"], polls=0, terminal=False, saved=False))
    return {"request_id": b["request_id"]}


STEPS = ["Solicitud recibida.", "Conectando con el juego…", "Verificando la cuenta…"]


@route("GET", "api/account/import/status")
def h_import_status(req):
    job = IMPORTS.get(req.query.get("request_id", ""))
    need(job is not None and (req.user["admin"] or job["owner"] == req.user["id"]), "Solicitud de importación desconocida.", 404)
    if not job["terminal"]:
        job["polls"] += 1
        if job["polls"] < len(STEPS):
            job["message"] = STEPS[job["polls"]]
        else:
            finish_job(job)
    return {"message": job["message"], "terminal": job["terminal"], "saved": job["saved"], "igg_id": job["igg"]}


def finish_job(job):
    """The game accepted the access: create the bot, or renew the existing one (same IGG, config kept)."""
    job["terminal"], bot = True, BOTS.get(job["igg"] or "")
    if bot and bot["owner"] != job["owner"]:
        job["message"] = "Esa cuenta pertenece a otro cliente; no se guardó."
        return
    run = dict(running=job["start_bot"], connection_state="connecting" if job["start_bot"] else "disconnected", connect_at=now() + 6)
    if bot is None:
        bot, msg = add_bot(job["owner"], job["igg"], plan="trial", expiration=today() + dt.timedelta(days=3), **run), "Cuenta vinculada con 3 días de prueba."
    else:
        bot.update(access_state="ready", **run)
        msg = "Acceso renovado; la configuración se conserva."
    job.update(igg=bot["igg_id"], saved=True, message=msg + (" El bot está iniciando." if job["start_bot"] else ""))


# ---------------------------------------------------------------- sign-in pages, update feed

def page(title, body):
    return (f"<!doctype html><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>{title}</title>"
            f"<body style='font-family:sans-serif;padding:24px'><h2>{title}</h2><p><small>Página de prueba local, no es el "
            f"proveedor real.</small></p>{body}</body>")


def provider_page(path, q, host):
    """Returns (status, html, redirect). Google -> loopback, Facebook -> address to paste, IGG -> /embed/result."""
    aid = q.get("attempt") or q.get("state") or ""
    a = ATTEMPTS.get(aid)
    if a is None or a["until"] < now():
        return 404, page("Acceso no encontrado", "<p>Vuelve a la app y empieza de nuevo.</p>"), None
    tail = f"code={quote(a['code'])}&state={aid}"
    if path == "/auth/google":
        return 302, "", LOOPBACK + ("?error=access_denied&state=" + aid if q.get("deny") else "?" + tail)
    if path == "/auth/facebook":
        final = f"http://{host}/auth/facebook/login_success.html?{tail}"
        return 200, page("Facebook", f"<p>Acceso aprobado. Copia esta dirección y pégala en la app:</p><p><a href='{final}'>{final}</a></p>"), None
    if path == "/auth/facebook/login_success.html":
        return 200, page("login_success", "<p>Copia la dirección de esta página y pégala en la app.</p>"), None
    if path == "/auth/igg":
        return 200, page("IGG Account", f"<form action='/auth/igg/login'><input type='hidden' name='attempt' value='{aid}'>"
                                        "<p><input name='email' value='demo@igg.test'> <input type='password' name='pw' value='demo'></p>"
                                        "<button>Iniciar sesión</button></form>"), None
    if path == "/auth/igg/login":  # IggResultCatcher intercepts this address; the WebView never loads it
        return 302, "", f"https://{IGG_HOSTS[0]}/embed/result?{tail}"
    return 404, page("No encontrado", ""), None


def make_feed(code=16, name="1.6.0"):
    apk = b"PK\x05\x06" + bytes(18) + f"LordsNotifier stand-in build {name} ({code})\n".encode() * 64
    FEED["apk_path"], FEED["apk"] = f"/download/LordsNotifier-{name}-{code}.apk", apk
    FEED["release"] = {"versionCode": code, "versionName": name, "url": "https://updates.example" + FEED["apk_path"],
                       "sha256": hashlib.sha256(apk).hexdigest(), "size": len(apk), "minSdk": 26,
                       "notes": f"Versión {name} de prueba, servida por el stand-in local."}


# ---------------------------------------------------------------- HTTP plumbing

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    feed_only = False

    def log_message(self, fmt, *args):
        print(time.strftime("%H:%M:%S"), fmt % args, flush=True)

    def send(self, status, body, ctype="application/json; charset=utf-8", headers=()):
        body = json.dumps(body, ensure_ascii=False).encode() if isinstance(body, dict) else body.encode() if isinstance(body, str) else body
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        u = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        self.host, self.cookies_out = self.headers.get("Host") or "127.0.0.1", []
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if u.path == "/download/android-latest.json":
            return self.send(200, FEED["release"])
        if u.path == FEED["apk_path"]:
            return self.send(200, FEED["apk"], "application/vnd.android.package-archive")
        if self.feed_only:
            return self.send(404, {"error": "No encontrado."})
        if u.path.startswith("/auth/"):
            with LOCK:
                status, html, location = provider_page(u.path, self.query, self.host)
            return self.send(status, html, "text/html; charset=utf-8", [("Location", location)] if location else ())
        handler = ROUTES.get((method, u.path))
        if handler is None:
            return self.send(404, {"error": "Ruta desconocida."})
        try:
            with LOCK:
                self.body = json.loads(raw or b"{}") if method == "POST" else {}
                need(isinstance(self.body, dict), "El cuerpo debe ser un objeto JSON.")
                cookie = SimpleCookie()
                cookie.load(self.headers.get("Cookie") or "")
                self.token = cookie["session"].value if "session" in cookie else None
                s = SESSIONS.get(self.token or "")
                self.user = USERS[s["uid"]] if s and s["until"] > now() else None
                need(handler in OPEN or self.user, "Tu sesión venció. Vuelve a entrar.", 401)
                result, status = handler(self), 200
        except json.JSONDecodeError:
            result, status = {"error": "JSON no válido."}, 400
        except Fail as f:
            result, status = {"error": f.message}, f.status
        except Exception as e:
            traceback.print_exc()
            result, status = {"error": f"Error interno del stand-in: {type(e).__name__}"}, 500
        self.send(status, result, headers=[("Set-Cookie", c) for c in self.cookies_out])

    def login(self, u):
        token = secrets.token_urlsafe(32)
        SESSIONS[token] = {"uid": u["id"], "until": now() + OPTS.session_ttl}
        self.cookies_out.append(f"session={token}; Path=/; HttpOnly; SameSite=Lax")
        return {"ok": True, "name": u["name"], "mfa_required": False}

    def admin_only(self):
        need(self.user["admin"], "Sólo un administrador puede hacer esto.", 403)

    def bot(self):
        igg = self.query.get("account_id", "")
        bot = BOTS.get(igg)
        need(bot and (self.user["admin"] or bot["owner"] == self.user["id"]), f"No hay ninguna cuenta {igg} a tu nombre.", 404)
        return bot


class FeedHandler(Handler):
    feed_only = True


def main():
    p = argparse.ArgumentParser(description="Panel stand-in for LordsNotifier (not the real panel).")
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--feed-port", type=int, help="also serve the update feed over HTTPS on this port")
    p.add_argument("--cert", help="PEM certificate for updates.example (with --feed-port)")
    p.add_argument("--key", help="PEM private key of --cert")
    p.add_argument("--mfa-code", help="second-step code of the MFA account (default: random, printed)")
    p.add_argument("--session-ttl", type=int, default=43200, help="seconds a session cookie stays valid")
    a = p.parse_args()
    if a.feed_port and not (a.cert and a.key):
        p.error("--feed-port needs --cert and --key")
    OPTS.session_ttl, OPTS.mfa_code = a.session_ttl, a.mfa_code or f"{secrets.randbelow(10**6):06d}"
    make_feed()
    seed()
    servers = [ThreadingHTTPServer(("127.0.0.1", a.port), Handler)]
    if a.feed_port:
        feed = ThreadingHTTPServer(("127.0.0.1", a.feed_port), FeedHandler)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(a.cert, a.key)
        feed.socket = ctx.wrap_socket(feed.socket, server_side=True)
        servers.append(feed)
        threading.Thread(target=feed.serve_forever, daemon=True).start()
        print(f"Update feed: https://updates.example:{a.feed_port}/download/android-latest.json (via a hosts file)")
    print(f"Panel stand-in (not the real panel) on http://127.0.0.1:{a.port}/\nAccounts (user, e-mail or phone; password):")
    for u in USERS.values():
        mfa = f"  second-step code: {OPTS.mfa_code}" if u["mfa"] else ""
        print(f"  {'admin ' if u['admin'] else 'client'} {u['username']:7} {u['email']:20} {u['phone']}  {u['password']}{mfa}", flush=True)
    try:
        servers[0].serve_forever()
    except KeyboardInterrupt:
        pass
    for s in servers:
        s.server_close()


if __name__ == "__main__":
    main()
