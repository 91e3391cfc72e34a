#!/usr/bin/env python3
"""Stand-in for the app's content and account API, which can't be reached from here.

A small working replacement, written from the app's own callers: it answers every API method the
app calls from the data files in data/ beside it, keeps the accounts and annotations it is sent in
memory while it runs, and serves the chapter audio and film files whose URLs it hands out and
the cover art whose URL the app builds. Python 3 standard library only.

    python3 stubs/api-server/server.py [--port N] [--verbose]

It listens on 127.0.0.1 only (default port 8787; --port 0 picks a free one) and prints one line,
"listening on 127.0.0.1:N", once it is ready.

URLs: {base}/{method}, e.g. {base}/library/volume?dam_id=INZNTV. Reads take their parameters from
the query string; POST takes a form-encoded body, where _method=put|delete turns it into an update
or a delete. Replies are a JSON array with every scalar a string. Files: {base}/audio/<path>,
{base}/video/<file>, {base}/art/<root>.png, {base}/org/<key>. URLs it hands out are built from the
Host the request came in on.
"""
import argparse
import html
import json
import os
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

DATA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
TIME_FORMAT = '%Y-%m-%d %H:%M:%S'  # GMT, as the app formats and parses it
TYPES = ('bookmark', 'note', 'highlight')


def load(name):
    with open(os.path.join(DATA_DIR, name), encoding='utf-8') as f:
        return json.load(f)


def now():
    return time.strftime(TIME_FORMAT, time.gmtime())


def num(value):
    """'01' -> '1'; anything not a whole number stays as it is."""
    return str(int(value)) if value is not None and value.strip().isdigit() else value


def error(title, message):
    return [{'Title': title}, {'Error': [message]}]


def testament(book):
    return 'O' if int(book['book_order']) < 40 else 'N'


def strip_marks(text):
    while '{' in text and '}' in text[text.index('{'):]:
        start = text.index('{')
        text = text[:start] + text[text.index('}', start) + 1:]
    return text


# ---- generated files -------------------------------------------------------------------------

def make_mp3(seconds=1.0):
    """Silent MPEG-1 Layer III: mono, 32 kHz, 32 kbit/s, 144-byte frames of 1152 samples."""
    frame = bytes([0xFF, 0xFB, 0x18, 0xC4]) + bytes(140)
    return frame * (int(seconds * 32000 / 1152) + 1)


def make_png(color, size=64):
    """A square of one solid colour, '#rrggbb'."""
    rgb = bytes.fromhex(color.lstrip('#'))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + rgb * size) * size
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def make_mp4():
    """An ISO media file with a movie header and no tracks: a film with nothing in it."""
    def box(kind, data):
        return struct.pack('>I', 8 + len(data)) + kind + data
    matrix = struct.pack('>9I', 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    mvhd = struct.pack('>IIIII', 0, 0, 0, 1000, 0) + struct.pack('>IH', 0x10000, 0x100) + bytes(10) \
        + matrix + bytes(24) + struct.pack('>I', 1)
    return box(b'ftyp', b'isom' + struct.pack('>I', 0x200) + b'isomiso2mp41') + box(b'moov', box(b'mvhd', mvhd))


# ---- the data and what is done with it --------------------------------------------------------

class Store:
    def __init__(self):
        self.volumes = load('volumes.json')['volumes']
        self.bibles = {}
        for root in sorted({v['dam_id'][:6] for v in self.volumes}):
            if os.path.exists(os.path.join(DATA_DIR, root + '.json')):
                self.bibles[root] = load(root + '.json')
        self.copyright = load('copyright.json')
        self.films = load('films.json')['volumes']
        self.programs = load('programs.json')['programs']
        self.messages = load('messages.json')['messages']
        accounts = load('users.json')
        self.users = [dict(u) for u in accounts['users']]
        self.remotes = [dict(r) for r in accounts['remotes']]
        self.annotations = {t: [] for t in TYPES}
        self.next_annotation = 1
        self.lock = threading.Lock()
        self.mp3 = make_mp3()
        self.mp4 = make_mp4()
        self.art = {}
        self.audio_files = {item['path'] for v in self.find_volumes('', 'audio')
                            for item in self.audio_paths(v)}
        self.film_files = {f['file'] for films in self.films.values() for f in films}

    # -- lookups

    def find_volumes(self, prefix, media=None):
        return [v for v in self.volumes
                if v['dam_id'].startswith(prefix or '') and (media is None or v['media'] == media)]

    def books(self, root, part=None):
        books = self.bibles.get(root, {}).get('books', [])
        return [b for b in books if part in (None, testament(b))]

    def text_volume(self, root, part):
        found = self.find_volumes(root + part, 'text')
        return found[0]['dam_id'] if found else None

    def verses(self, root, book_id=None, chapter=None, first=None, last=None):
        """Verse objects of a root's text, in order, narrowed by book, chapter and verse range."""
        for book in self.books(root):
            dam_id = self.text_volume(root, testament(book))
            if dam_id is None or book_id not in (None, book['book_id']):
                continue
            for c, paragraphs in enumerate(book['chapters'], 1):
                if chapter not in (None, str(c)):
                    continue
                v = 0
                for p, paragraph in enumerate(paragraphs, 1):
                    for text in paragraph:
                        v += 1
                        if (first is None or v >= first) and (last is None or v <= last):
                            yield {'dam_id': dam_id, 'book_id': book['book_id'], 'book_name': book['book_name'],
                                   'book_order': book['book_order'], 'chapter_id': str(c), 'verse_id': str(v),
                                   'verse_text': text, 'paragraph_number': str(p)}

    def audio_paths(self, volume, book_id=None, chapter=None):
        dam_id = volume['dam_id']
        for book in self.books(dam_id[:6], dam_id[6]):
            if book_id not in (None, book['book_id']):
                continue
            for c in range(1, len(book['chapters']) + 1):
                if chapter in (None, str(c)):
                    yield {'book_id': book['book_id'], 'chapter_id': str(c),
                           'path': '%s/%s_%s_%d.mp3' % (dam_id, dam_id, book['book_id'], c)}

    def cover_art(self, name):
        color = self.bibles.get(name[:6], {}).get('cover_color')
        if color and name.endswith('.png'):
            with self.lock:
                if color not in self.art:
                    self.art[color] = make_png(color)
                return self.art[color]
        return None

    def organization_url(self, base, key):
        return base + '/org/' + key if self.copyright['organizations'][key]['page'] else 'null'

    def public_user(self, user):
        return {k: v for k, v in user.items() if k != 'password'}

    def user(self, user_id):
        return next((u for u in self.users if u['id'] == user_id), None)

    def taken(self, fields, user_id=None):
        """The error the app knows for a username or email that another account already has."""
        for other in self.users:
            if other['id'] == user_id:
                continue
            if fields.get('username') and other['username'].lower() == fields['username'].lower():
                return error('Validation failed', 'Username already exists')
            if fields.get('email') and other['email'].lower() == fields['email'].lower():
                return error('Validation failed', 'This email address is already in the system.')
        return None


def arg(params, name):
    """A parameter's value, or None when it is missing, empty or the word null."""
    value = params.get(name)
    return None if value is None or value.strip() in ('', 'null') else value.strip()


def int_arg(params, name):
    value = arg(params, name)
    return int(value) if value is not None and value.isdigit() else None


# ---- the API methods: each takes (store, verb, params, base) and returns the reply list ------

def library_volume(s, verb, p, base):
    dam_id, language, code = arg(p, 'dam_id'), arg(p, 'language'), arg(p, 'language_code')
    version, media, delivery = arg(p, 'version_code'), arg(p, 'media'), arg(p, 'delivery')
    found = []
    for v in s.find_volumes(dam_id, media):
        if language and language.lower() not in (v['language_family_name'].lower(), v['language_name'].lower()):
            continue
        if (code and not v['dam_id'].startswith(code.upper())) or version not in (None, v['version_code']):
            continue
        if delivery and delivery not in v['delivery']:
            continue
        found.append({k: val for k, val in v.items() if k != 'delivery'})
    return found


def library_volumelanguagefamily(s, verb, p, base):
    families = {}
    for v in library_volume(s, verb, p, base):
        families.setdefault(v['language_family_name'], {
            'language_family_name': v['language_family_name'], 'language_family_iso': v['language_family_iso'],
            'language_family_english': v['language_family_english']})
    return [families[name] for name in sorted(families)]


def library_book(s, verb, p, base):
    dam_id = arg(p, 'dam_id')
    if not dam_id or len(dam_id) < 6:
        return []
    found = []
    for part in ([dam_id[6]] if len(dam_id) > 6 else ['O', 'N']):
        volumes = s.find_volumes(dam_id if len(dam_id) > 7 else dam_id[:6] + part)
        if not volumes:
            continue
        volumes.sort(key=lambda v: v['media'] != 'text')
        for b in s.books(dam_id[:6], part):
            found.append({'dam_id': volumes[0]['dam_id'], 'book_id': b['book_id'], 'book_name': b['book_name'],
                          'book_order': b['book_order'], 'number_of_chapters': str(len(b['chapters']))})
    return found


def library_chapter(s, verb, p, base):
    dam_id, book_id = arg(p, 'dam_id'), arg(p, 'book_id')
    if not dam_id or len(dam_id) < 6 or not s.find_volumes(dam_id):
        return []
    part = dam_id[6] if len(dam_id) > 6 else None
    return [{'book_id': b['book_id'], 'chapter_id': str(c),
             'chapter_name': '%s %d' % (b['book_name'], c)}
            for b in s.books(dam_id[:6], part) if book_id in (None, b['book_id'])
            for c in range(1, len(b['chapters']) + 1)]


def library_metadata(s, verb, p, base):
    dam_id = arg(p, 'dam_id')
    found = []
    for v in (s.find_volumes(dam_id) if dam_id else []):
        info = s.copyright['roots'].get(v['dam_id'][:6], {}).get(v['media'])
        if info:
            found.append({'dam_id': v['dam_id'], 'mark': info['mark'], 'organization': [
                {'organization_role': role, 'organization': s.copyright['organizations'][key]['name'],
                 'organization_url': s.organization_url(base, key)} for role, key in info['organization']]})
    return found


def text_verse(s, verb, p, base):
    dam_id = arg(p, 'dam_id')
    if not dam_id or len(dam_id) < 6:
        return []
    return list(s.verses(dam_id[:6], arg(p, 'book_id'), num(arg(p, 'chapter_id')),
                         int_arg(p, 'verse_start'), int_arg(p, 'verse_end')))


def search_hits(s, p):
    dam_id, query = arg(p, 'dam_id'), arg(p, 'query')
    if not dam_id or not query:
        return []
    words = query.lower().split()
    return [v for v in s.verses(dam_id[:6], arg(p, 'book_id'))
            if all(w in strip_marks(v['verse_text']).lower() for w in words)]


def text_search(s, verb, p, base):
    if not arg(p, 'dam_id'):
        return []
    hits = search_hits(s, p)
    offset = int_arg(p, 'offset') or 0
    limit = int_arg(p, 'limit')
    page = hits[offset:] if limit is None else hits[offset:offset + limit]
    return [[{'total_results': str(len(hits))}], page]


def text_searchgroup(s, verb, p, base):
    if not arg(p, 'dam_id'):
        return []
    hits = search_hits(s, p)
    groups = {}
    for v in hits:
        group = groups.setdefault(v['book_id'], {'book_id': v['book_id'], 'book_name': v['book_name'],
                                                  'book_order': v['book_order'], 'results': 0})
        group['results'] += 1
    for group in groups.values():
        group['results'] = str(group['results'])
    # SearchTask holds total_results against the number of rows (books) it was sent.
    return [[{'total_results': str(len(groups))}],
            sorted(groups.values(), key=lambda g: int(g['book_order']))]


def audio_path(s, verb, p, base):
    dam_id = arg(p, 'dam_id')
    if not dam_id or len(dam_id) < 6:
        return []
    return [item for v in s.find_volumes(dam_id[:8], 'audio')
            for item in s.audio_paths(v, arg(p, 'book_id'), num(arg(p, 'chapter_id')))]


def video_jesusfilm(s, verb, p, base):
    dam_id, encoding = arg(p, 'dam_id'), arg(p, 'encoding')
    book_id, chapter = arg(p, 'book_id'), num(arg(p, 'chapter_id'))
    found = []
    for v in (s.find_volumes(dam_id, 'video') if dam_id else []):
        for film in s.films.get(v['dam_id'], []):
            if encoding not in (None, film['encoding']):
                continue
            chapters = film['verses'].get(book_id or '')
            if book_id and (not chapters or (chapter and not chapters.get(chapter))):
                continue
            found.append({'id': film['id'], 'name': film['name'], 'filename': base + '/video/' + film['file'],
                          'verses': film['verses']})
    return found


def programs_list(s, verb, p, base):
    return [{'id': prog['id'], 'name': prog['name'], 'description': prog['description'],
             'days': str(len({r['day'] for r in prog['readings']})), 'active': prog['active']}
            for prog in s.programs]


def programs_program(s, verb, p, base):
    prog = next((prog for prog in s.programs if prog['id'] == num(arg(p, 'id'))), None)
    return [dict(r) for r in prog['readings']] if prog else []


def updates_update(s, verb, p, base):
    # The date filters (sent, updated) are not applied: the app sends "now" when it has never
    # checked before, so a strict filter would never hand it a message. It keeps messages by id.
    language, status, msg_id = arg(p, 'language'), arg(p, 'status'), num(arg(p, 'id'))
    found = [{k: m[k] for k in ('id', 'title', 'summary', 'html_content', 'sent', 'updated')}
             for m in s.messages
             if language in (None, m['language']) and status in (None, m['status']) and msg_id in (None, m['id'])]
    return [{'fcbh_updates': found}]


def users_login(s, verb, p, base):
    login, password = arg(p, 'login'), arg(p, 'password')
    remote_id, remote_type = arg(p, 'remote_id'), arg(p, 'remote_type')
    with s.lock:
        if login and password:
            user = next((u for u in s.users if login.lower() in (u['username'].lower(), u['email'].lower())
                         and u['password'] == password), None)
        elif remote_id and remote_type:
            link = next((r for r in s.remotes if r['remote_id'] == remote_id
                         and r['remote_type'].lower() == remote_type.lower()), None)
            user = s.user(link['user_id']) if link else None
        else:
            user = None
        if user is None:
            return error('Login failed', 'Invalid login and password combination.')
        return [s.public_user(user)]


def users_user(s, verb, p, base):
    fields = {k: arg(p, k) for k in ('first_name', 'last_name', 'username', 'email', 'password') if arg(p, k)}
    with s.lock:
        if verb == 'GET':
            user = s.user(arg(p, 'id'))
            return [s.public_user(user)] if user else []
        if verb == 'PUT':
            user = s.user(arg(p, 'id'))
            if user is None:
                return error('Update failed', 'User not found.')
            problem = s.taken(fields, user['id'])
            if problem:
                return problem
            user.update(fields)
            return [{'status': 'Success'}]
        for name in ('first_name', 'username', 'email', 'password'):
            if name not in fields:
                return error('Validation failed', 'The %s field is required.' % name)
        problem = s.taken(fields)
        if problem:
            return problem
        user = dict({'id': str(max([int(u['id']) for u in s.users] + [1000]) + 1)}, **fields)
        s.users.append(user)
        return [s.public_user(user)]


def users_remote(s, verb, p, base):
    user_id, remote_id, remote_type = arg(p, 'user_id'), arg(p, 'remote_id'), arg(p, 'remote_type')
    with s.lock:
        if s.user(user_id) is None or not remote_id or not remote_type:
            return error('Link failed', 'A user, a remote id and a remote type are required.')
        s.remotes = [r for r in s.remotes if not (r['remote_id'] == remote_id
                                                  and r['remote_type'].lower() == remote_type.lower())]
        s.remotes.append({'user_id': user_id, 'remote_id': remote_id, 'remote_type': remote_type})
        return [{'status': 'Success'}]


def matching(items, p):
    """Annotations narrowed by the user, dam id (prefix), book, chapter and verse that were given."""
    dam_id, book_id = arg(p, 'dam_id'), arg(p, 'book_id')
    chapter, verse = num(arg(p, 'chapter_id')), num(arg(p, 'verse_id'))
    return [a for a in items if a['user_id'] == arg(p, 'user_id') and a['dam_id'].startswith(dam_id or '')
            and book_id in (None, a['book_id']) and chapter in (None, a['chapter_id'])
            and verse in (None, a['verse_id'])]


def annotations(kind):
    extra = {'bookmark': None, 'note': 'note', 'highlight': 'color'}[kind]

    def method(s, verb, p, base):
        with s.lock:
            items = s.annotations[kind]
            if verb == 'DELETE':
                found = [a for a in items if a['id'] == num(arg(p, 'id'))]
                if not found:
                    return error('Delete failed', 'Annotation not found.')
                items.remove(found[0])
                return [{'Status': 'Done'}]
            if verb == 'GET':
                if s.user(arg(p, 'user_id')) is None:
                    return []
                return [{kind + 's': [dict(a) for a in matching(items, p)]}]
            names = ['user_id', 'dam_id', 'book_id', 'chapter_id', 'verse_id'] + ([extra] if extra else [])
            for name in names:
                if arg(p, name) is None:
                    return error('Validation failed', 'The %s field is required.' % name)
            if not (arg(p, 'chapter_id').isdigit() and arg(p, 'verse_id').isdigit()):
                return error('Validation failed', 'Chapter and verse must be numbers.')
            if s.user(arg(p, 'user_id')) is None:
                return error('Validation failed', 'User not found.')
            values = {name: num(arg(p, name)) if name.endswith('_id') else arg(p, name) for name in names}
            same = [a for a in items if all(a[k] == values[k] for k in names[:5])]
            if same:
                same[0].update(values, updated=now())
                return [{'id': same[0]['id']}]
            item = dict(values, id=str(s.next_annotation), created=now(), updated=now())
            s.next_annotation += 1
            items.append(item)
            return [{'id': item['id']}]
    return method


def annotations_list(s, verb, p, base):
    user_id = arg(p, 'user_id')
    since = arg(p, 'updated') or '1970-01-01 00:00:00'
    with s.lock:
        if s.user(user_id) is None:
            return []
        reply, dbt_data = {}, {}
        for kind in TYPES:
            mine = [a for a in s.annotations[kind] if a['user_id'] == user_id]
            changed = [dict(a) for a in mine if a['updated'] >= since]
            reply[kind] = {'total': str(len(mine)), 'data': changed}
            for a in changed:
                for v in s.verses(a['dam_id'][:6], a['book_id'], a['chapter_id'], int(a['verse_id']),
                                  int(a['verse_id'])):
                    dbt_data.setdefault(a['dam_id'], {}).setdefault(a['book_id'], {}).setdefault(
                        a['chapter_id'], {})[a['verse_id']] = [
                        {k: v[k] for k in ('book_name', 'book_order', 'verse_text')}]
        if arg(p, 'dbt_data') == '1':
            reply['dbt_data'] = dbt_data
        return [reply]


API = {
    'library/volume': library_volume,
    'library/volumelanguagefamily': library_volumelanguagefamily,
    'library/book': library_book,
    'library/chapter': library_chapter,
    'library/metadata': library_metadata,
    'text/verse': text_verse,
    'text/search': text_search,
    'text/searchgroup': text_searchgroup,
    'audio/path': audio_path,
    'video/jesusfilm': video_jesusfilm,
    'programs/list': programs_list,
    'programs/program': programs_program,
    'updates/update': updates_update,
    'users/login': users_login,
    'users/user': users_user,
    'users/remote': users_remote,
    'annotations/list': annotations_list,
    'annotations/bookmark': annotations('bookmark'),
    'annotations/note': annotations('note'),
    'annotations/highlight': annotations('highlight'),
}
# Which verbs each method answers; reads not listed here answer GET and POST alike.
VERBS = {
    'users/login': ('POST',), 'users/remote': ('POST',), 'users/user': ('GET', 'POST', 'PUT'),
    'annotations/list': ('GET',), 'annotations/bookmark': ('GET', 'POST', 'DELETE'),
    'annotations/note': ('GET', 'POST', 'DELETE'), 'annotations/highlight': ('GET', 'POST', 'DELETE'),
}


# ---- HTTP ---------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'StandInAPI/1'

    def do_GET(self):
        self.answer('GET')

    def do_HEAD(self):
        self.answer('HEAD')

    def do_POST(self):
        self.answer('POST')

    def answer(self, verb):
        url = urlsplit(self.path)
        path = unquote(url.path).strip('/')
        params = dict(parse_qsl(url.query, keep_blank_values=True))
        if verb == 'POST':
            params.update(parse_qsl(self.body().decode('utf-8', 'replace'), keep_blank_values=True))
            override = params.pop('_method', '').strip().upper()
            if override in ('PUT', 'DELETE'):
                verb = override
        base = 'http://' + (self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_address[1])
        s = self.server.store
        folder, _, name = path.partition('/')
        method = API.get(path)
        if method is None and folder in ('audio', 'video', 'art', 'org'):
            return self.serve_file(folder, name, verb == 'HEAD')
        if method is None:
            return self.send(404, b'[]', 'application/json')
        if verb not in VERBS.get(path, ('GET', 'HEAD', 'POST')):
            return self.send(405, b'[]', 'application/json')
        reply = method(s, 'GET' if verb == 'HEAD' else verb, params, base)
        self.send(200, json.dumps(reply).encode('ascii'), 'application/json; charset=utf-8', verb == 'HEAD')

    def body(self):
        if 'chunked' not in self.headers.get('Transfer-Encoding', '').lower():
            return self.rfile.read(int(self.headers.get('Content-Length') or 0))
        data = b''
        while True:
            size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
            data += self.rfile.read(size)
            self.rfile.readline()
            if size == 0:
                return data

    def serve_file(self, folder, name, head):
        s = self.server.store
        body, kind = None, None
        if folder == 'audio' and name in s.audio_files:
            body, kind = s.mp3, 'audio/mpeg'
        elif folder == 'video' and name in s.film_files:
            body, kind = s.mp4, 'video/mp4'
        elif folder == 'art':
            body, kind = s.cover_art(name), 'image/png'
        elif folder == 'org' and name in s.copyright['organizations']:
            org = s.copyright['organizations'][name]
            held = sorted(v['dam_id'] for v in s.volumes for role, key in
                          s.copyright['roots'].get(v['dam_id'][:6], {}).get(v['media'], {}).get('organization', [])
                          if key == name)
            body = ('<!DOCTYPE html><html><body><h1>%s</h1><p>Stand-in page. Volumes: %s</p></body></html>'
                    % (html.escape(org['name']), ', '.join(held) or 'none')).encode('utf-8')
            kind = 'text/html; charset=utf-8'
        if body is None:
            return self.send(404, b'Not found', 'text/plain')
        first, last = 0, len(body) - 1
        ranged = self.headers.get('Range', '')
        if ranged.startswith('bytes=') and ',' not in ranged:
            start, _, end = ranged[6:].strip().partition('-')
            try:
                if start:
                    first, last = int(start), int(end) if end else last
                else:
                    first = max(0, len(body) - int(end))
            except ValueError:
                first, last = 0, len(body) - 1
            if first > last or first >= len(body):
                return self.send(416, b'', kind, extra={'Content-Range': 'bytes */%d' % len(body)})
            last = min(last, len(body) - 1)
            return self.send(206, body[first:last + 1], kind, head,
                             {'Content-Range': 'bytes %d-%d/%d' % (first, last, len(body))})
        self.send(200, body, kind, head)

    def send(self, status, body, kind, head=False, extra=None):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.send_header('Accept-Ranges', 'bytes')
        for key, value in (extra or {}).items():
            self.send_header(key, value)
        self.end_headers()
        if not head:
            self.wfile.write(body)

    def log_message(self, format, *args):
        if self.server.verbose:
            sys.stderr.write('%s %s\n' % (self.log_date_time_string(), format % args))


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the app\'s content and account API.')
    parser.add_argument('--port', type=int, default=8787, help='port on 127.0.0.1 (0: any free one)')
    parser.add_argument('--verbose', action='store_true', help='log each request to stderr')
    options = parser.parse_args()
    try:
        server = ThreadingHTTPServer(('127.0.0.1', options.port), Handler)
    except OSError as e:
        sys.exit('cannot listen on 127.0.0.1:%d: %s' % (options.port, e.strerror))
    server.daemon_threads = True
    server.store = Store()
    server.verbose = options.verbose
    print('listening on 127.0.0.1:%d' % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == '__main__':
    main()
