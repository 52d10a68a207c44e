#!/usr/bin/env python3
# Stands in for the outside servers the app calls, all in one process:
#   - the deals API at https://api-main.example/ (and api-a/-b/-c/-us.example, same behaviour),
#   - the image server at https://pictures.dealserver.example/,
#   - the crash-trace collector at http://api.example/android-bugtrace/,
#   - the ad server at http://serve.adnetwork.example/v1/request,
#   - Twitter at https://api.twitter.com and Facebook at https://graph.facebook.com,
#     https://www.facebook.com and https://m.facebook.com (sign-in services; no signature checks).
# It answers from seed.json and from the state it keeps in memory (lost when the process ends;
# GET http://api-main.example/stub/reset restores the seed state).
# Start: python3 stubs/server/server.py   (Python 3.11, standard library only; keytool and openssl
# on PATH make the self-signed certificate in stubs/target/stub-tls/ on the first start).
import errno
import hashlib
import json
import math
import secrets
import ssl
import struct
import subprocess
import sys
import threading
import time
import traceback
import zlib
from functools import lru_cache
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qsl, quote, unquote, urlsplit

HERE = Path(__file__).resolve().parent
TLS_DIR = HERE.parent / 'target' / 'stub-tls'
HTTPS_HOSTS = ['api.twitter.com', 'graph.facebook.com', 'www.facebook.com', 'm.facebook.com',
               'api-main.example', 'api-a.example', 'api-b.example', 'api-c.example', 'api-us.example',
               'pictures.dealserver.example']
API_HOSTS = {'api-main.example': 1, 'api-a.example': 2, 'api-b.example': 3, 'api-c.example': 4,
             'api-us.example': 26, 'localhost': 1, '127.0.0.1': 1}
PAYLOAD_KEY = {1: 'Voucher', 2: 'GroupMessage', 3: 'OnlineVoucher', 4: 'BOBVoucher', 5: 'Sale',
               6: 'Groupon', 7: 'ThirdPartyDeal', 8: 'UrlDeal'}
REDEEMABLE = (1, 3, 4, 6)          # RedeemableVoucher types: they get activetime and valid_time
LOCK = threading.RLock()           # one lock around all state; requests are short


def log(msg):
    sys.stderr.write('stub: %s\n' % msg)
    sys.stderr.flush()


# ----------------------------------------------------------------------------------------------
# Small helpers
# ----------------------------------------------------------------------------------------------

def pw_hash(plain):
    return hashlib.sha1(plain.encode('utf-8')).hexdigest()


def today():
    return time.strftime('%d.%m.%Y')


def to_int(value, default=None):
    try:
        return int(str(value).strip())
    except (TypeError, ValueError):
        return default


def to_float(value):
    try:
        f = float(str(value).strip())
        return f if math.isfinite(f) else None
    except (TypeError, ValueError):
        return None


def digits(text):
    """Phone numbers compared by their digits; the client sends phoneNr unencoded, so '+' may
    arrive as a space."""
    return ''.join(c for c in text or '' if c.isdigit()).lstrip('0')


def first_values(query):
    out = {}
    for k, v in parse_qsl(query, keep_blank_values=True):
        out.setdefault(k, v)
    return out


def id_list(text):
    return {i for i in (to_int(p) for p in (text or '').split(',')) if i is not None}


def haversine_m(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2)
    return 2 * 6371000.0 * math.asin(math.sqrt(min(1.0, a)))


def hours(triples, key):
    return [{key: {'day_of_week': d, 'opening': o, 'closing': c}} for d, o, c in triples]


def valid_until_ok(deal):
    try:
        return time.strptime(deal['validUntil'], '%d.%m.%Y') >= time.strptime(today(), '%d.%m.%Y')
    except (KeyError, ValueError):
        return True


# Responses are (status, headers, body bytes).
def resp_json(obj, status=200):
    data = json.dumps(obj, ensure_ascii=True, default=sorted).encode('ascii')
    return status, {'Content-Type': 'application/json; charset=utf-8'}, data


def resp_text(text, status=200, ctype='text/plain; charset=utf-8'):
    return status, {'Content-Type': ctype}, text.encode('utf-8')


def resp_html(title, body, status=200):
    page = ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head>'
            '<body><h1>%s</h1>%s</body></html>' % (escape(title), escape(title), body))
    return resp_text(page, status, 'text/html; charset=utf-8')


def resp_redirect(url):
    return 302, {'Location': url, 'Content-Type': 'text/plain'}, ('Redirect to ' + url).encode()


def api(code=1, message='', **keys):
    """The deals API envelope; "message" is always sent (the client shows "No Message" without)."""
    out = {'code': code, 'message': message}
    out.update(keys)
    return resp_json({'output': out})


NOT_LOGGED_IN = 'Please log in first.'
BAD_LOGIN = 'The user name, phone number or password is wrong.'


# ----------------------------------------------------------------------------------------------
# State: the seed copied into memory, plus what the clients did since
# ----------------------------------------------------------------------------------------------

class State:
    def __init__(self):
        self.reset()

    def reset(self):
        seed = json.loads((HERE / 'seed.json').read_text('utf-8'))
        self.cfg = seed['settings']
        self.prefixes = seed['mobileprefixes']
        self.categories = seed['categories']
        self.companies = {c['id']: c for c in seed['companies']}
        self.locations = {l['id']: l for l in seed['locations']}
        self.providers = {p['id']: p for p in seed['providers']}
        self.groups = {g['id']: g for g in seed['groups']}
        self.interests = {i['id']: i for i in seed['interests']}
        self.objects = {}                       # deals and group messages by id
        for d in seed['deals']:
            d['rating_sum'] = d.pop('currentRating') * d['nrRatings']
            self.objects[d['id']] = d
        for m in seed['group_messages']:
            m['type'] = 2
            self.objects[m['id']] = m
        self.users = {}
        for u in seed['users']:
            u['hash'] = pw_hash(u.pop('password'))
            u['remembered'] = {int(k): v for k, v in u.get('remembered', {}).items()}
            u['groups'] = set(u.get('groups', []))
            u['interests'] = set(u.get('interests', []))
            self.users[u['id']] = u
        self.next_user_id = max(self.users, default=1000) + 1
        self.comments = {}                      # deal id -> list, newest first
        for c in seed['comments']:
            self.comments.setdefault(c.pop('voucherid'), []).append(c)
        self.votes = {}                         # deal id -> {user id: stars}
        self.redemptions = []                   # {deal, user, image, start, minutes, pin}
        self.next_image_id = 7001
        self.groupons = {}                      # deal id -> current group round
        self.next_round_id = 9001
        self.reports, self.recommendations, self.outbox = [], [], []
        self.traces = []
        self.ads, self.ad_turn, self.ad_answers = seed['ads'], {}, []
        self.social = seed['social']
        self.tw_request, self.tw_access, self.tweets = {}, {}, []
        self.fb_tokens, self.fb_codes, self.fb_posts = {}, {}, []

    def dump(self):
        return {'users': list(self.users.values()), 'redemptions': self.redemptions, 'groupons': self.groupons,
                'votes': self.votes, 'comments': self.comments, 'reports': self.reports,
                'recommendations': self.recommendations, 'outbox': self.outbox,
                'ratings': {d['id']: {'currentRating': rating(d), 'nrRatings': d['nrRatings']}
                            for d in self.deals()},
                'traces': self.traces, 'ad_answers': self.ad_answers, 'tweets': self.tweets,
                'facebook_posts': self.fb_posts}

    def deals(self):
        return [o for o in self.objects.values() if o['type'] != 2 and valid_until_ok(o)]

    def user_name(self, u):
        return u.get('username') or u.get('firstName') or 'User %d' % u['id']


S = State()


class Req:
    """One request: method, host, path, query and form fields merged into q, raw body, headers."""

    def __init__(self, method, host, host_header, scheme, path, q, body, headers):
        self.method, self.host, self.host_header, self.scheme = method, host, host_header, scheme
        self.path, self.q, self.body, self.headers = path, q, body, headers
        self.user, self.auth_error, self.loc = None, None, None


# ----------------------------------------------------------------------------------------------
# Deals API: rendering
# ----------------------------------------------------------------------------------------------

COMMON_KEYS = ('id', 'title', 'company_id', 'info_text', 'description', 'legaltext', 'validFrom',
               'validUntil', 'nrRatings', 'needLogin', 'price', 'value', 'save_percent',
               'provider', 'validNumber', 'needRedeemPin')


def rating(deal):
    return round(deal['rating_sum'] / deal['nrRatings'], 2) if deal['nrRatings'] else 0.0


def location_json(loc):
    out = {k: loc.get(k) for k in ('id', 'company_id', 'name', 'lat', 'lng', 'street', 'zipCity',
                                   'phone', 'email')}
    out['openinghours'] = hours(loc.get('openinghours', []), 'openinghour')
    out['images'] = [{'image': {'id': i}} for i in loc.get('images', [])]
    out['logo'] = loc.get('logo', 0)
    return out


def company_json(c):
    out = {k: c.get(k) for k in ('id', 'name', 'url', 'description', 'facebook_url')}
    out['images'] = [{'image': {'id': i}} for i in c.get('images', [])]
    out['logo'] = c.get('logo', 0)
    return out


def distance_m(deal, loc):
    """Metres (the app shows "m" below 1000, else "km") from the user to the deal's nearest
    location; None without a user location or without deal locations."""
    if loc is None or not deal.get('locations'):
        return None
    return min(haversine_m(loc[0], loc[1], S.locations[i]['lat'], S.locations[i]['lng'])
               for i in deal['locations'])


def by_distance(deals, loc):
    def key(d):
        dist = distance_m(d, loc)
        return (dist is None, dist or 0.0, d['id'])
    return sorted(deals, key=key)


def payload(obj, r, extra=None):
    t = obj['type']
    if t == 2:
        group = S.groups.get(obj['groupId'], {})
        return {'id': obj['id'], 'groupId': obj['groupId'], 'group': group.get('title', ''),
                'title': obj['title'], 'text': obj['text']}
    p = {k: obj[k] for k in COMMON_KEYS if k in obj}
    p['company'] = S.companies[obj['company_id']]['name']
    p['currentRating'] = rating(obj)
    if t != 3:
        dist = distance_m(obj, r.loc)
        p['distance'] = round(dist, 1) if dist is not None else -1.0
        p['locations'] = [{'Location': location_json(S.locations[i])}
                          for i in obj.get('locations', [])]
    if t in REDEEMABLE:
        p['activetime'] = obj['activetime']
    if t == 6:
        p['groupon_min_users'] = obj['groupon_min_users']
        p['groupon_max_time'] = obj['groupon_max_time']
    if t in (7, 8):
        p['transaction_url'] = obj['transaction_url']
    if t == 8 and obj.get('provider_id') is not None:
        p['provider_id'] = obj['provider_id']
    if obj.get('redeeminghours'):
        p['redeeminghours'] = hours(obj['redeeminghours'], 'redeeminghour')
    if r.user and obj['id'] in r.user['remembered']:
        p.update(r.user['remembered'][obj['id']])
    p.update(extra or {})
    return p


def element_list(objs, r, extras=None):
    return [{'listElement': {'type': o['type'],
                             PAYLOAD_KEY[o['type']]: payload(o, r, (extras or {}).get(o['id']))}}
            for o in objs]


def paged(items, r, size):
    page = max(1, to_int(r.q.get('page'), 1) or 1)
    max_page = max(1, math.ceil(len(items) / size))
    return items[(page - 1) * size: page * size], page, max_page


def prefixes_json():
    return [{'prefix': {'id': p['id'], 'value': p['value']}} for p in S.prefixes]


# ----------------------------------------------------------------------------------------------
# Deals API: users
# ----------------------------------------------------------------------------------------------

def authenticate(q):
    """Returns (user, error): error None when no identity was sent, 'bad' when it did not match.
    Identity: userId, else username, else prefixId + phoneNr; secret: password (the hash the
    server handed out) or passwort (plain)."""
    if q.get('userId', '') != '':
        user = S.users.get(to_int(q['userId']))
    elif q.get('username'):
        name = q['username'].strip().lower()
        user = next((u for u in S.users.values() if (u.get('username') or '').lower() == name), None)
    elif q.get('prefixId', '') != '' and q.get('phoneNr'):
        pid, nr = to_int(q['prefixId']), digits(q['phoneNr'])
        user = next((u for u in S.users.values()
                     if u.get('prefixId') == pid and nr and digits(u.get('phoneNr')) == nr), None)
    else:
        return None, None
    if user is not None:
        if 'password' in q and q['password'] == user['hash']:
            return user, None
        if 'password' not in q and pw_hash(q.get('passwort', '')) == user['hash']:
            return user, None
    return None, 'bad'


def active_redemptions(user):
    now, seen, out = time.time(), set(), []
    for x in reversed(S.redemptions):
        left = x['start'] + x['minutes'] * 60 - now
        if x['user'] == user['id'] and left > 0 and x['deal'] not in seen:
            seen.add(x['deal'])
            out.append((x, math.ceil(left / 60)))
    return out


def login(r):
    u = r.user
    if u is None:
        return api(999, BAD_LOGIN if r.auth_error else NOT_LOGGED_IN, mobileprefixes=prefixes_json())
    u.update(deviceType=r.q.get('deviceType'), deviceId=r.q.get('deviceId'),
             lastLogin=time.strftime('%Y-%m-%d %H:%M:%S'))
    remembered = [S.objects[i] for i in u['remembered'] if i in S.objects]
    active = active_redemptions(u)
    return api(1, '', userId=u['id'], password=u['hash'], mobileprefixes=prefixes_json(),
               remembered_vouchers=element_list(remembered, r),
               active_vouchers=element_list([S.objects[x['deal']] for x, _ in active], r,
                                            {x['deal']: {'leftTime': left} for x, left in active}))


USERDATA_TEXT = ('username', 'firstName', 'lastName', 'address', 'zip', 'city', 'country', 'email',
                 'sex')


def userdata_json(u):
    out = {k: u.get(k) for k in USERDATA_TEXT}
    out.update(mobileprefix_id=u.get('prefixId'), mobilePhone=u.get('phoneNr'),
               birthday=u.get('birthday') or '', newsletter=int(u.get('newsletter') or 0),
               smsAlerts=int(u.get('smsAlerts') or 0), agerange=u.get('agerange', -1))
    return out


def valid_email(text):
    local, _, domain = text.partition('@')
    return bool(local) and '.' in domain and ' ' not in text


def phone_taken(pid, nr, me=None):
    return any(u is not me and u.get('prefixId') == pid and digits(u.get('phoneNr')) == digits(nr)
               for u in S.users.values())


def name_taken(name, me=None):
    return any(u is not me and (u.get('username') or '').lower() == name.lower()
               for u in S.users.values())


def edit(r):
    u, q = r.user, r.q
    if u is None:
        return api(999, BAD_LOGIN if r.auth_error else NOT_LOGGED_IN)
    if q.get('save') != 'true':
        return api(1, '', userdata=userdata_json(u), mobileprefixes=prefixes_json())
    changes = {k: q[k] for k in ('firstName', 'lastName', 'address', 'zip', 'city', 'country', 'sex')
               if k in q}
    new_name = q.get('newUsername', '').strip()
    if new_name and new_name != u.get('username'):     # an empty newUsername leaves the name
        if name_taken(new_name, u):
            return api(3, 'The user name "%s" is already taken.' % new_name)
        changes['username'] = new_name
    if 'email' in q:
        if q['email'] and not valid_email(q['email']):
            return api(3, 'Please enter a valid e-mail address.')
        changes['email'] = q['email']
    if 'birthday' in q:
        try:
            if q['birthday']:
                time.strptime(q['birthday'], '%Y-%m-%d')
        except ValueError:
            return api(3, 'Please enter the birthday as yyyy-MM-dd.')
        changes['birthday'] = q['birthday']
    pid = to_int(q.get('mobileprefix_id'), u.get('prefixId'))
    if 'mobileprefix_id' in q and pid not in [p['id'] for p in S.prefixes]:
        return api(3, 'Unknown mobile prefix.')
    if q.get('mobilePhone'):
        if phone_taken(pid, q['mobilePhone'], u):
            return api(3, 'This phone number belongs to another account.')
        changes['phoneNr'] = q['mobilePhone']
    changes['prefixId'] = pid
    for k in ('newsletter', 'smsAlerts', 'agerange'):
        if k in q:
            changes[k] = to_int(q[k], 0)
    u.update(changes)
    return api(1, '')


def changepass(r):
    u = r.user
    if u is None:
        return api(999, BAD_LOGIN if r.auth_error else NOT_LOGGED_IN)
    if pw_hash(r.q.get('old_password', '')) != u['hash']:
        return api(3, 'The old password is wrong.')
    new = r.q.get('passwort', '')
    if len(new) < 4:
        return api(3, 'The new password needs at least 4 characters.')
    u['hash'] = pw_hash(new)
    return api(1, '', password=u['hash'])


def delete_user(r):
    if r.user is None:
        return api(999, BAD_LOGIN if r.auth_error else NOT_LOGGED_IN)
    del S.users[r.user['id']]
    return api(1, '')


def register(r):
    q = r.q
    name, pw, email = q.get('username', '').strip(), q.get('passwort', ''), q.get('email', '').strip()
    pid, nr = to_int(q.get('prefixId')), q.get('phoneNr', '').strip()
    if q.get('terms') != '1':
        return api(3, 'Please accept the terms of use.')
    if not name and not (pid is not None and digits(nr)):
        return api(3, 'Please enter a user name or a mobile phone number.')
    if len(pw) < 4:
        return api(3, 'The password needs at least 4 characters.')
    if name and name_taken(name):
        return api(3, 'The user name "%s" is already taken.' % name)
    if email and not valid_email(email):
        return api(3, 'Please enter a valid e-mail address.')
    if digits(nr):
        if pid not in [p['id'] for p in S.prefixes]:
            return api(3, 'Please choose a mobile prefix.')
        if phone_taken(pid, nr):
            return api(3, 'This phone number is already registered.')
    uid = S.next_user_id
    S.next_user_id += 1
    S.users[uid] = {'id': uid, 'username': name or None, 'hash': pw_hash(pw), 'email': email or None,
                    'prefixId': pid if digits(nr) else None, 'phoneNr': nr or None,
                    'newsletter': to_int(q.get('newsletter'), 0), 'smsAlerts': to_int(q.get('smsAlerts'), 0),
                    'remembered': {}, 'groups': set(), 'interests': set()}
    return api(1, '')


def lostpass(r):
    q = r.q
    if q.get('email'):
        email = q['email'].strip().lower()
        user = next((u for u in S.users.values() if (u.get('email') or '').lower() == email), None)
        missing, to = 'There is no account with this e-mail address.', email
    else:
        pid, nr = to_int(q.get('prefixId')), digits(q.get('phoneNr'))
        user = next((u for u in S.users.values()
                     if nr and u.get('prefixId') == pid and digits(u.get('phoneNr')) == nr), None)
        missing, to = 'There is no account with this phone number.', q.get('phoneNr', '')
    if user is None:
        return api(3, missing)
    S.outbox.append({'to': to, 'user': user['id'], 'time': time.strftime('%Y-%m-%d %H:%M:%S'),
                     'text': 'Hello %s, follow the link to set a new password.' % S.user_name(user)})
    return api(1, '')


# ----------------------------------------------------------------------------------------------
# Deals API: remember, redeem, recommend, report
# ----------------------------------------------------------------------------------------------

def object_arg(r, key='voucherid'):
    return S.objects.get(to_int(r.q.get(key)))


def remember(r):
    if r.user is None:
        return api(999, BAD_LOGIN if r.auth_error else NOT_LOGGED_IN)
    obj = object_arg(r)
    if obj is None:
        return api(4, 'This deal does not exist (any more).')
    entry = r.user['remembered'].setdefault(obj['id'], {})
    entry['purchasedTime' if r.q.get('purchase') == '1' else 'rememberedTime'] = today()
    return api(1, '')


def unremember(r):
    if r.user is None:
        return api(999, BAD_LOGIN if r.auth_error else NOT_LOGGED_IN)
    r.user['remembered'].pop(to_int(r.q.get('voucherid')), None)
    return api(1, '')


def new_redemption(deal, user, pin):
    x = {'deal': deal['id'], 'user': user['id'] if user else None, 'image': S.next_image_id,
         'start': time.time(), 'minutes': deal['activetime'], 'pin': pin,
         'time': time.strftime('%Y-%m-%d %H:%M:%S')}
    S.next_image_id += 1
    S.redemptions.append(x)
    return api(1, '', valid_time=x['minutes'], id=x['image'])


def redeem(r):
    deal, u, q = object_arg(r), r.user, r.q
    if deal is None:
        return api(4, 'This deal does not exist (any more).')
    t = deal['type']
    if t in (2, 7, 8):
        return api(3, 'This deal cannot be redeemed here; it is bought at the provider.')
    if not valid_until_ok(deal):
        return api(3, 'This deal has expired.')
    if r.auth_error:
        return api(999, BAD_LOGIN)
    if deal.get('needLogin') and u is None:
        return api(999, 'Please log in to redeem this voucher.')
    if t == 5:                                  # a Sale is shown, not activated: image id = own id
        return api(1, '', valid_time=0, id=deal['id'])
    if u is not None:
        for x, left in active_redemptions(u):
            if x['deal'] == deal['id']:
                return api(1, '', valid_time=left, id=x['image'])
    if deal.get('needRedeemPin'):
        if not q.get('pin'):
            return api(3, 'This voucher needs the PIN of the shop.')
        if q['pin'].strip() != deal['pin']:
            return api(3, 'The PIN is wrong. Please ask the staff for the right PIN.')
    if u is not None and deal.get('validNumber') in (1, 2):
        mine = [x for x in S.redemptions if x['user'] == u['id'] and x['deal'] == deal['id']]
        if deal['validNumber'] == 1 and mine:
            return api(3, 'You have already redeemed this voucher; it can be redeemed only once.')
        day = time.strftime('%Y-%m-%d')
        if deal['validNumber'] == 2 and any(x['time'].startswith(day) for x in mine):
            return api(3, 'This voucher can be redeemed once a day; please come back tomorrow.')
    if t == 6:
        waiting = groupon_join(deal, u)
        if waiting:
            return waiting
    return new_redemption(deal, u, q.get('pin'))


def groupon_join(deal, user):
    """Group deal: each distinct user that asks to redeem joins the current round (requests
    without a login count as one guest); the request that brings the round to groupon_min_users
    users ends it and redeems every member, so each member's next retry gets the voucher, and
    the next request starts a new round. A round that passes groupon_max_time minutes without
    enough users ends too; the next request starts anew."""
    now = time.time()
    rnd = S.groupons.get(deal['id'])
    uid = user['id'] if user else None
    if rnd and rnd.get('guest_redeemed'):       # a filled round that held the guest
        del S.groupons[deal['id']]
        if uid is None:
            return None
        rnd = None
    if rnd and now - rnd['start'] > deal['groupon_max_time'] * 60:
        rnd = None
    if rnd is None:
        rnd = {'id': S.next_round_id, 'start': now, 'users': []}
        S.next_round_id += 1
        S.groupons[deal['id']] = rnd
    if uid not in rnd['users']:
        rnd['users'].append(uid)
    if len(rnd['users']) >= deal['groupon_min_users']:
        del S.groupons[deal['id']]
        for member in rnd['users']:
            if member is None and uid is not None:  # no account: the guest's next request gets it
                S.groupons[deal['id']] = {'guest_redeemed': True}
            elif member != uid:
                new_redemption(deal, S.users[member], None)
        return None
    missing = deal['groupon_min_users'] - len(rnd['users'])
    remaining = max(0, int(rnd['start'] + deal['groupon_max_time'] * 60 - now))
    return api(2, 'Waiting for %d more participant%s.' % (missing, '' if missing == 1 else 's'),
               grouponing={'id': rnd['id'], 'remaining_time': remaining,
                           'user_count_min': deal['groupon_min_users'], 'user_count': len(rnd['users'])})


def recommend(r):
    if r.user is None:
        return api(999, BAD_LOGIN if r.auth_error else NOT_LOGGED_IN)
    obj = object_arg(r)
    if obj is None:
        return api(4, 'This deal does not exist (any more).')
    phone = r.q.get('phone', '')
    if len(digits(phone)) < 6:
        return api(3, 'Please enter a valid mobile phone number.')
    S.recommendations.append({'user': r.user['id'], 'voucherid': obj['id'], 'phone': phone,
                              'text': '%s recommends: %s' % (S.user_name(r.user), obj['title']),
                              'time': time.strftime('%Y-%m-%d %H:%M:%S')})
    return api(1, '')


def report(r):
    obj = object_arg(r, 'voucher_id')
    if obj is None:
        return api(4, 'This deal does not exist (any more).')
    S.reports.append({'voucher_id': obj['id'], 'location_id': to_int(r.q.get('location_id')),
                      'user': r.user['id'] if r.user else None, 'comment': r.q.get('comment', ''),
                      'time': time.strftime('%Y-%m-%d %H:%M:%S')})
    return api(1, 'Thank you, your report was sent.')


# ----------------------------------------------------------------------------------------------
# Deals API: lists
# ----------------------------------------------------------------------------------------------

def category_json(c):
    return {'Vouchercategory': {k: c[k] for k in ('id', 'parent_id', 'name', 'description')}}


def surrounding(r):
    deals = S.deals()
    if r.loc is not None:
        near = [d for d in deals if distance_m(d, r.loc) is None
                or distance_m(d, r.loc) <= S.cfg['surrounding_km'] * 1000]
        here = [d for d in deals if d['type'] in (1, 4, 6) and d.get('locations')
                and distance_m(d, r.loc) <= S.cfg['redeemable_m']]
    else:
        near, here = deals, []
    cats = [c for c in S.categories if any(c['id'] in d['categories'] for d in near)]
    return api(1, '', vouchercategories=[category_json(c) for c in cats],
               redeemableVouchers=element_list(by_distance(here, r.loc), r))


def deal_list_reply(items, promos, r):
    page_items, page, max_page = paged(items, r, S.cfg['page_size'])
    keys = {'list': element_list(page_items, r), 'page': page, 'maxPage': max_page}
    if promos is not None:
        keys['promoVouchers'] = element_list(by_distance(promos, r.loc), r)
    return api(1, '', **keys)


def category_deals(r):
    cid = to_int(r.q.get('category_id'))
    if cid not in [c['id'] for c in S.categories]:
        return api(4, 'This category does not exist (any more).')
    deals = [d for d in S.deals() if cid in d['categories']]
    return deal_list_reply(by_distance(deals, r.loc), [d for d in deals if d.get('promo')], r)


def home(r):
    deals = S.deals()
    messages = [o for o in S.objects.values()
                if o['type'] == 2 and r.user and o['groupId'] in r.user['groups']]
    featured = by_distance([d for d in deals if d.get('featured')], r.loc)
    return deal_list_reply(messages + featured, [d for d in deals if d.get('promo')], r)


def search(r):
    words = r.q.get('title', '').lower().split()
    found = [d for d in S.deals()
             if all(w in (d['title'] + ' ' + S.companies[d['company_id']]['name']).lower()
                    for w in words)]
    return deal_list_reply(by_distance(found, r.loc), None, r)


def company(r):
    c = S.companies.get(to_int(r.q.get('company_id')))
    if c is None:
        return api(4, 'This company does not exist (any more).')
    return api(1, '', company=company_json(c))


def company_deals(r):
    cid = to_int(r.q.get('company_id'))
    if cid not in S.companies:
        return api(4, 'This company does not exist (any more).')
    return api(1, '', list=element_list([d for d in S.deals() if d['company_id'] == cid], r))


def location(r):
    loc = S.locations.get(to_int(r.q.get('location_id')))
    if loc is None:
        return api(4, 'This location does not exist (any more).')
    return api(1, '', location=location_json(loc))


def location_deals(r):
    lid = to_int(r.q.get('location_id'))
    if lid not in S.locations:
        return api(4, 'This location does not exist (any more).')
    return api(1, '', list=element_list([d for d in S.deals() if lid in d.get('locations', [])], r))


def sign_list(kind, list_key, element_key):
    def handler(r):
        mine = r.user[kind] if r.user else set()
        items = list(getattr(S, kind).values())
        page_items, _, max_page = paged(items, r, S.cfg['list_page_size'])
        return api(1, '', nrPages=max_page, **{list_key: [
            {element_key: {'id': i['id'], 'title': i['title'], 'signedup': int(i['id'] in mine)}}
            for i in page_items]})
    return handler


def sign(kind):
    def handler(r):
        if r.user is None:
            return api(999, BAD_LOGIN if r.auth_error else NOT_LOGGED_IN)
        known = getattr(S, kind)
        mine = r.user[kind]
        mine |= {i for i in id_list(r.q.get('signup')) if i in known}
        mine -= id_list(r.q.get('signoff'))
        return api(1, '')
    return handler


def comments(r):
    deal = object_arg(r)
    if deal is None or deal['type'] == 2:
        return api(4, 'This deal does not exist (any more).')
    page_items, _, max_page = paged(S.comments.get(deal['id'], []), r, S.cfg['list_page_size'])
    return api(1, '', votes=deal['nrRatings'], rating=rating(deal), nrPages=max_page,
               commentslist=[{'listelement': {k: v for k, v in c.items() if k != 'user'}}
                             for c in page_items])


def vote(r):
    if r.user is None:
        return api(999, BAD_LOGIN if r.auth_error else NOT_LOGGED_IN)
    deal = object_arg(r)
    if deal is None or deal['type'] == 2:
        return api(4, 'This deal does not exist (any more).')
    stars = to_int(r.q.get('vote'))
    if stars is None or not 1 <= stars <= 5:
        return api(3, 'Please give 1 to 5 stars.')
    votes = S.votes.setdefault(deal['id'], {})
    old = votes.get(r.user['id'])
    if old is None:
        deal['nrRatings'] += 1
        deal['rating_sum'] += stars
    else:
        deal['rating_sum'] += stars - old
    votes[r.user['id']] = stars
    entry = {'user': r.user['id'], 'username': S.user_name(r.user), 'rating': stars, 'date': today()}
    if r.q.get('comment', '').strip():
        entry['comment'] = r.q['comment'].strip()
    lst = S.comments.setdefault(deal['id'], [])
    lst[:] = [entry] + [c for c in lst if c.get('user') != r.user['id']]
    return api(1, '', votes=deal['nrRatings'], rating=rating(deal))


def init(r):
    label = API_HOSTS.get(r.host) or to_int(r.q.get('label'), 1)
    return api(1, '', label=label, baseUrl='%s://%s/' % (r.scheme, r.host_header or r.host))


def buy_page(r):
    deal = object_arg(r)
    if deal is None:
        return resp_html('Unknown deal', '<p>This deal does not exist.</p>', 404)
    return resp_html(deal['title'], '<p>%s</p><p>Price: %.2f</p><button>Buy</button>'
                     % (escape(deal['description']), deal['price']))


API = {
    'inits/getBaseUrl': init,
    'users/mobile_login': login, 'users/mobile_edit': edit, 'users/mobile_changepass': changepass,
    'users/mobile_delete': delete_user, 'users/mobile_add': register, 'users/mobile_lostpass': lostpass,
    'vouchers/mobile_remember': remember, 'vouchers/mobile_delete': unremember,
    'vouchers/mobile_redeem': redeem, 'vouchers/mobile_recommendVoucher': recommend,
    'vouchers/mobile_report': report, 'vouchers/mobile_surrounding': surrounding,
    'vouchers/mobile_categories': category_deals, 'vouchers/mobile_home': home,
    'vouchers/mobile_search': search,
    'companies/mobile_getcompany': company, 'companies/mobile_getvouchers': company_deals,
    'locations/mobile_getlocation': location, 'locations/mobile_getvouchers': location_deals,
    'mobilegroups/mobile_getgroups': sign_list('groups', 'grouplist', 'group'),
    'mobilegroups/mobile_sign': sign('groups'),
    'interests/mobile_getinterests': sign_list('interests', 'interestlist', 'interest'),
    'interests/mobile_sign': sign('interests'),
    'ratings/mobile_getcomments': comments, 'ratings/mobile_vote': vote,
}


def api_host(r):
    path = r.path.strip('/')
    if path == 'stub/reset':
        S.reset()
        return resp_json({'reset': True})
    if path == 'stub/state':
        return resp_json(S.dump())
    if path == 'buy':
        return buy_page(r)
    if path == 'terms.html':
        return resp_html('Terms of use', '<p>These are the terms of use of the local deals service (stand-in'
                         ' text).</p><p>Deals are offered by the shops named on them and are valid as'
                         ' each deal states.</p>')
    handler = API.get(path)
    if handler is None:
        return resp_json({'output': {'code': 4, 'message': 'Unknown call: ' + path}}, 404)
    r.user, r.auth_error = authenticate(r.q)
    lat, lng = to_float(r.q.get('my_latitude')), to_float(r.q.get('my_longitude'))
    r.loc = (lat, lng) if lat is not None and lng is not None else None
    return handler(r)


# ----------------------------------------------------------------------------------------------
# Image server: solid-colour placeholder PNGs, one colour per kind
# ----------------------------------------------------------------------------------------------

@lru_cache(maxsize=64)
def png(width, height, rgb):
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    raw = (b'\x00' + bytes(rgb) * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 6)) + chunk(b'IEND', b''))


def voucher_image_ok(q):
    deal = S.objects.get(to_int(q.get('voucherid')))
    if deal is None or deal['type'] == 2:
        return False
    image = to_int(q.get('id'))
    return (image is None or (deal['type'] == 5 and image == deal['id'])
            or any(x['image'] == image and x['deal'] == deal['id'] for x in S.redemptions))


def company_image_ok(q, field):
    c = S.companies.get(to_int(q.get('company_id')))
    return c is not None and (c.get('logo') if field == 'logo' else to_int(q.get('image_id')) in c['images'])


def location_image_ok(q, field):
    loc = S.locations.get(to_int(q.get('location_id')))
    return loc is not None and (loc.get('logo') if field == 'logo'
                                else to_int(q.get('image_id')) in loc['images'])


def deal_ok(q, key):
    obj = S.objects.get(to_int(q.get(key)))
    return obj is not None and obj['type'] != 2


# path -> (check, colour, default size)
IMAGES = {
    'vouchers/mobile_showteaser': (lambda q: deal_ok(q, 'voucherid'), (255, 153, 0), (100, 100)),
    'vouchers/mobile_showthumb': (lambda q: deal_ok(q, 'voucherid'), (255, 204, 102), (64, 64)),
    'vouchers/mobile_showvoucher': (voucher_image_ok, (0, 153, 76), (320, 480)),
    'promotions/mobile_promoimage': (lambda q: deal_ok(q, 'id'), (204, 0, 102), (300, 100)),
    'providers/mobile_showprovider': (lambda q: to_int(q.get('id')) in S.providers, (0, 102, 204), (120, 40)),
    'mobilegroups/mobile_groupimage': (lambda q: to_int(q.get('groupId')) in S.groups, (102, 51, 153), (80, 80)),
    'companies/mobile_showimage': (lambda q: company_image_ok(q, 'image'), (0, 128, 128), (320, 240)),
    'companies/mobile_showpreview': (lambda q: company_image_ok(q, 'image'), (102, 178, 178), (80, 60)),
    'companies/mobile_showlogo': (lambda q: company_image_ok(q, 'logo'), (0, 76, 76), (100, 100)),
    'locations/mobile_showimage': (lambda q: location_image_ok(q, 'image'), (153, 102, 51), (320, 240)),
    'locations/mobile_showpreview': (lambda q: location_image_ok(q, 'image'), (204, 153, 102), (80, 60)),
    'locations/mobile_showlogo': (lambda q: location_image_ok(q, 'logo'), (102, 51, 0), (100, 100)),
}


def image_host(r):
    spec = IMAGES.get(r.path.strip('/'))
    if spec is None or not spec[0](r.q):
        return resp_text('no such image', 404)
    _, rgb, (dw, dh) = spec
    w, h = to_int(r.q.get('width'), 0), to_int(r.q.get('height'), 0)
    if w > 0 and h <= 0:
        h = round(w * dh / dw)
    elif h > 0 and w <= 0:
        w = round(h * dw / dh)
    elif w <= 0 and h <= 0:
        w, h = dw, dh
    w, h = min(max(w, 1), 2048), min(max(h, 1), 2048)
    return 200, {'Content-Type': 'image/png'}, png(w, h, rgb)


# ----------------------------------------------------------------------------------------------
# Crash-trace collector
# ----------------------------------------------------------------------------------------------

def trace_host(r):
    if r.method == 'POST':
        entry = {'n': len(S.traces) + 1, 'time': time.strftime('%Y-%m-%d %H:%M:%S'), 'path': r.path,
                 'content_type': r.headers.get('Content-Type', ''),
                 'body': r.body.decode('utf-8', 'replace')}
        if 'x-www-form-urlencoded' in entry['content_type']:
            entry['fields'] = first_values(entry['body'])
        S.traces.append(entry)
        return resp_text('OK')
    if r.path.rstrip('/') in ('/android-bugtrace', '/stub/traces'):
        return resp_json(S.traces)
    return resp_text('not found', 404)


# ----------------------------------------------------------------------------------------------
# Ad server
# ----------------------------------------------------------------------------------------------

def ad_reply(code, rtype, content):
    return resp_json({'response_code': code, 'response_type': rtype, 'content': content})


def ad_request(r):
    q = r.q
    appid, kind = q.get('appid', ''), q.get('type')
    if not appid:
        return ad_reply(2, 5, {'message': 'The request has no appid.'})
    if appid in S.cfg['disabled_appids']:
        return ad_reply(1, 4, {})
    if appid in S.cfg['nofill_appids']:
        return ad_reply(1, 3, {})
    if kind == 'get':
        key = '%s/%s' % (appid, q.get('uid', ''))
        turn = S.ad_turn.get(key, 0)
        S.ad_turn[key] = turn + 1
        ad = S.ads[turn % len(S.ads)]
        return ad_reply(1, 1, {k: v for k, v in ad.items() if k != 'link'})
    if kind != 'post':
        return ad_reply(2, 5, {'message': 'Unknown request type %r.' % kind})
    ad = next((a for a in S.ads if a['id'] == q.get('aid')), None)
    if ad is None:
        return ad_reply(2, 5, {'message': 'Unknown question id %r.' % q.get('aid')})
    answer = {'appid': appid, 'uid': q.get('uid'), 'aid': ad['id'], 'at': to_int(q.get('at')),
              'time': time.strftime('%Y-%m-%d %H:%M:%S')}
    if ad['type'] != 1:
        S.ad_answers.append(answer)
        return ad_reply(1, 2, {'type': ad['type'], 'link': ad['link']})
    sval = to_int(q.get('sval'))
    if sval is None or not 0 <= sval <= 100:
        return ad_reply(2, 5, {'message': 'sval must be a number from 0 to 100.'})
    answer['sval'] = sval
    S.ad_answers.append(answer)
    vals = [a['sval'] for a in S.ad_answers if a['aid'] == ad['id'] and 'sval' in a]
    return ad_reply(1, 2, {'type': 1, 'answer_count': len(vals),
                           'slider_average': round(sum(vals) / len(vals), 1)})


def ad_host(r):
    path, ad = r.path.rstrip('/'), next((a for a in S.ads if a['id'] == r.q.get('aid')), None)
    if path == '/v1/request':
        return ad_request(r)
    if path == '/stub/answers':
        return resp_json(S.ad_answers)
    if path == '/v1/landing' and ad:
        return resp_html(ad['adLabel'], '<p>%s</p>' % escape(ad['adText']))
    if path == '/v1/survey' and ad:
        if r.method == 'POST':
            S.ad_answers.append({'aid': ad['id'], 'survey': {k: v for k, v in r.q.items() if k != 'aid'},
                                 'time': time.strftime('%Y-%m-%d %H:%M:%S')})
            return resp_html('Thank you', '<p>Your answers were saved.</p>')
        return resp_html(ad['adLabel'], '<form method="post" action="/v1/survey?aid=%s">'
                         '<p>How do you like the app? <input name="q1"></p>'
                         '<p><input type="submit" value="Send"></p></form>' % quote(ad['id']))
    return resp_text('not found', 404)


# ----------------------------------------------------------------------------------------------
# Twitter (OAuth 1.0a as the signpost client runs it; signatures are not checked)
# ----------------------------------------------------------------------------------------------

def oauth_params(r):
    params = {}
    header = r.headers.get('Authorization', '')
    if header[:6].lower() == 'oauth ':
        for part in header[6:].split(','):
            k, _, v = part.strip().partition('=')
            params[unquote(k)] = unquote(v.strip().strip('"'))
    params.update({k: v for k, v in r.q.items() if k.startswith('oauth_')})
    return params


def form(**fields):
    body = '&'.join('%s=%s' % (k, quote(str(v), safe='')) for k, v in fields.items())
    return resp_text(body, ctype='application/x-www-form-urlencoded')


def twitter_host(r):
    path, p = r.path.rstrip('/'), oauth_params(r)
    if path == '/oauth/request_token':
        token, secret = 'rt-' + secrets.token_hex(8), secrets.token_hex(16)
        S.tw_request[token] = {'secret': secret, 'callback': p.get('oauth_callback', 'oob'),
                               'consumer_key': p.get('oauth_consumer_key'), 'verifier': None}
        return form(oauth_token=token, oauth_token_secret=secret, oauth_callback_confirmed='true')
    if path in ('/oauth/authorize', '/oauth/authenticate'):
        rt = S.tw_request.get(r.q.get('oauth_token'))
        if rt is None:
            return resp_html('Twitter', '<p>This request token is unknown or used up.</p>', 404)
        callback, token = rt['callback'], r.q['oauth_token']
        sep = '&' if '?' in callback else '?'
        if r.q.get('deny') == '1':
            del S.tw_request[token]
            return resp_redirect('%s%sdenied=%s' % (callback, sep, quote(token)))
        rt['verifier'] = secrets.token_hex(6)
        if callback == 'oob':
            return resp_html('Twitter', '<p>PIN: <b>%s</b></p>' % rt['verifier'])
        return resp_redirect('%s%soauth_token=%s&oauth_verifier=%s'
                             % (callback, sep, quote(token), rt['verifier']))
    if path == '/oauth/access_token':
        rt = S.tw_request.get(p.get('oauth_token'))
        if rt is None or not rt['verifier'] or rt['verifier'] != p.get('oauth_verifier'):
            return resp_text('Invalid request token or verifier.', 401)
        del S.tw_request[p['oauth_token']]
        token = '%s-%s' % (S.social['twitter_user']['user_id'], secrets.token_hex(10))
        S.tw_access[token] = {'secret': secrets.token_hex(16), **S.social['twitter_user']}
        return form(oauth_token=token, oauth_token_secret=S.tw_access[token]['secret'],
                    user_id=S.social['twitter_user']['user_id'],
                    screen_name=S.social['twitter_user']['screen_name'])
    if path in ('/1/statuses/update.xml', '/1/statuses/update.json', '/1.1/statuses/update.json'):
        account = S.tw_access.get(p.get('oauth_token'))
        if account is None:
            return resp_json({'errors': [{'code': 89, 'message': 'Invalid or expired token'}]}, 401)
        status = r.q.get('status', '')
        if not status.strip():
            return resp_json({'errors': [{'code': 170, 'message': 'Missing required parameter: status'}]}, 403)
        tweet = {'id': 100000 + len(S.tweets) + 1, 'text': status, 'screen_name': account['screen_name'],
                 'user_id': account['user_id'], 'created_at': time.strftime('%a %b %d %H:%M:%S +0000 %Y', time.gmtime())}
        S.tweets.append(tweet)
        if path.endswith('.xml'):
            return resp_text('<?xml version="1.0" encoding="UTF-8"?>\n<status><id>%d</id><text>%s</text>'
                             '<user><id>%s</id><screen_name>%s</screen_name></user></status>'
                             % (tweet['id'], escape(status), account['user_id'], account['screen_name']),
                             ctype='application/xml; charset=utf-8')
        return resp_json({'id': tweet['id'], 'id_str': str(tweet['id']), 'text': status,
                          'created_at': tweet['created_at'],
                          'user': {'id_str': account['user_id'], 'screen_name': account['screen_name']}})
    if path == '/stub/tweets':
        return resp_json(S.tweets)
    return resp_json({'errors': [{'code': 34, 'message': 'Sorry, that page does not exist'}]}, 404)


# ----------------------------------------------------------------------------------------------
# Facebook (OAuth 2 dialog, Graph API me and me/feed; no app secret or signature checks)
# ----------------------------------------------------------------------------------------------

def fb_error(message, status=400, code=190):
    return resp_json({'error': {'message': message, 'type': 'OAuthException', 'code': code}}, status)


def fb_token(r):
    token = r.q.get('access_token')
    auth = r.headers.get('Authorization', '')
    if not token and auth.split(' ')[0].lower() in ('bearer', 'oauth'):
        token = auth.split(' ', 1)[1].strip()
    return token, S.fb_tokens.get(token)


def fb_new_token(scope):
    token = 'FB' + secrets.token_hex(16)
    S.fb_tokens[token] = {'user': S.social['facebook_user'], 'scope': scope,
                          'expires': int(time.time()) + 5183999}
    return token


def facebook_host(r):
    path, q = r.path.rstrip('/'), r.q
    if path in ('/dialog/oauth', '/oauth/authorize'):
        redirect, client = q.get('redirect_uri', ''), q.get('client_id', '')
        if not redirect or not client:
            return fb_error('Missing redirect_uri or client_id parameter.', code=191)
        sep = '&' if '?' in redirect else '?'
        if q.get('deny') == '1' or client == 'deny':
            return resp_redirect(redirect + sep + 'error=access_denied&error_reason=user_denied'
                                 '&error_description=Permissions+error')
        if q.get('response_type') == 'code':
            code = 'C' + secrets.token_hex(12)
            S.fb_codes[code] = {'client_id': client, 'scope': q.get('scope', '')}
            return resp_redirect('%s%scode=%s' % (redirect, sep, code))
        return resp_redirect('%s#access_token=%s&expires_in=5183999'
                             % (redirect, fb_new_token(q.get('scope', ''))))
    if path == '/oauth/access_token':
        grant = S.fb_codes.pop(q.get('code'), None)
        if grant is None:
            return fb_error('Invalid verification code format.', code=100)
        return form(access_token=fb_new_token(grant['scope']), expires=5183999)
    if path == '/stub/posts':
        return resp_json(S.fb_posts)
    token, grant = fb_token(r)
    if path == '/me/permissions' and (r.method == 'DELETE' or q.get('method', '').lower() == 'delete'):
        if grant is None:
            return fb_error('Invalid OAuth access token.')
        del S.fb_tokens[token]
        return resp_json({'success': True})
    if path == '/me' and r.method == 'GET':
        if grant is None:
            return fb_error('Invalid OAuth access token.' if token else 'An active access token must be used.')
        return resp_json({'id': grant['user']['id'], 'name': grant['user']['name']})
    if path == '/me/feed':
        if grant is None:
            return fb_error('Invalid OAuth access token.' if token else 'An active access token must be used.')
        if r.method == 'GET':
            return resp_json({'data': [p for p in S.fb_posts if p['from']['id'] == grant['user']['id']]})
        post = {k: q[k] for k in ('message', 'name', 'link', 'caption', 'description', 'picture') if k in q}
        if not post.get('message') and not post.get('link'):
            return fb_error('(#100) A message or a link is required.', code=100)
        post['id'] = '%s_%d' % (grant['user']['id'], 1000 + len(S.fb_posts) + 1)
        post['from'] = {'id': grant['user']['id'], 'name': grant['user']['name']}
        post['created_time'] = time.strftime('%Y-%m-%dT%H:%M:%S+0000', time.gmtime())
        S.fb_posts.append(post)
        return resp_json({'id': post['id']})
    return fb_error('Unknown path components: ' + path, 404, 2500)


# ----------------------------------------------------------------------------------------------
# HTTP plumbing
# ----------------------------------------------------------------------------------------------

def route(host):
    if host in API_HOSTS:
        return api_host
    return {'pictures.dealserver.example': image_host, 'api.example': trace_host,
            'serve.adnetwork.example': ad_host, 'api.twitter.com': twitter_host,
            'graph.facebook.com': facebook_host, 'www.facebook.com': facebook_host,
            'm.facebook.com': facebook_host}.get(host)


class Handler(BaseHTTPRequestHandler):
    server_version = 'StubServer/1.0'

    def do_GET(self):
        self.dispatch('GET')

    def do_POST(self):
        self.dispatch('POST')

    def do_DELETE(self):
        self.dispatch('DELETE')

    def read_body(self):
        if 'chunked' in self.headers.get('Transfer-Encoding', '').lower():
            data = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        length = to_int(self.headers.get('Content-Length'), 0)
        return self.rfile.read(length) if length > 0 else b''

    def dispatch(self, method):
        scheme = 'https' if isinstance(self.connection, ssl.SSLSocket) else 'http'
        host_header = (self.headers.get('Host') or '').strip()
        host = host_header.rsplit(':', 1)[0].lower() if host_header else 'localhost'
        try:
            url = urlsplit(self.path)
            body = self.read_body()
            q = first_values(url.query)
            if body and 'x-www-form-urlencoded' in self.headers.get('Content-Type', ''):
                for k, v in first_values(body.decode('utf-8', 'replace')).items():
                    q.setdefault(k, v)
            handler = route(host)
            if handler is None:
                status, headers, data = resp_text('The stub server does not serve %s.' % host, 404)
            else:
                with LOCK:
                    status, headers, data = handler(
                        Req(method, host, host_header, scheme, url.path, q, body, self.headers))
        except Exception:  # noqa: BLE001 - a fault in one answer must not stop the server
            traceback.print_exc()
            status, headers, data = resp_text('stub server error', 500)
        self.send_response(status)
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_request(self, code='-', size='-'):
        log('%s %s://%s%s -> %s' % (self.command,
                                     'https' if isinstance(self.connection, ssl.SSLSocket) else 'http',
                                     (getattr(self, 'headers', None) or {}).get('Host', '-'),
                                     self.path[:160], code))

    def log_message(self, fmt, *args):
        log(fmt % args)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        log('connection from %s failed: %s' % (client_address[0], sys.exc_info()[1]))


def run(cmd):
    done = subprocess.run(cmd, capture_output=True, text=True)
    if done.returncode != 0:
        raise RuntimeError('%s failed: %s%s' % (cmd[0], done.stdout, done.stderr))


def ensure_tls():
    """The self-signed certificate for the https names, made with keytool once (again when the names
    change): a PKCS12 key store, its PEM form for Python's ssl, and truststore.p12 (password
    changeit) for the JVM."""
    pem, trust, names = TLS_DIR / 'server.pem', TLS_DIR / 'truststore.p12', TLS_DIR / 'names.txt'
    if pem.exists() and trust.exists() and names.exists() and names.read_text() == ','.join(HTTPS_HOSTS):
        return pem
    TLS_DIR.mkdir(parents=True, exist_ok=True)
    keystore, cert, pw = TLS_DIR / 'server.p12', TLS_DIR / 'server.crt', 'changeit'
    for f in (pem, trust, keystore, cert):
        f.unlink(missing_ok=True)
    log('making the self-signed certificate in %s' % TLS_DIR)
    run(['keytool', '-genkeypair', '-alias', 'stub', '-keyalg', 'RSA', '-keysize', '2048',
         '-validity', '3650', '-dname', 'CN=%s, O=Stand-in server' % HTTPS_HOSTS[0],
         '-ext', 'SAN=' + ','.join('dns:' + h for h in HTTPS_HOSTS),
         '-storetype', 'PKCS12', '-keystore', str(keystore), '-storepass', pw, '-keypass', pw])
    run(['keytool', '-exportcert', '-rfc', '-alias', 'stub', '-keystore', str(keystore),
         '-storetype', 'PKCS12', '-storepass', pw, '-file', str(cert)])
    try:
        run(['openssl', 'pkcs12', '-in', str(keystore), '-nodes', '-passin', 'pass:' + pw, '-out', str(pem)])
    except RuntimeError:
        run(['openssl', 'pkcs12', '-legacy', '-in', str(keystore), '-nodes', '-passin', 'pass:' + pw,
             '-out', str(pem)])
    run(['keytool', '-importcert', '-noprompt', '-alias', 'stub', '-file', str(cert),
         '-storetype', 'PKCS12', '-keystore', str(trust), '-storepass', 'changeit'])
    names.write_text(','.join(HTTPS_HOSTS))
    return pem


def main():
    try:
        http = Server(('127.0.0.1', 80), Handler)
    except OSError as e:
        if e.errno == errno.EADDRINUSE:
            print('stub server: port 80 is already taken (an earlier stub server still runs?); '
                  'leaving it at that', flush=True)
            return 0
        raise
    pem = ensure_tls()
    https = Server(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(str(pem))
    https.socket = context.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    for server in (http, https):
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print('stub server ready', flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass
    return 0


if __name__ == '__main__':
    sys.exit(main())
