#!/usr/bin/env python3
"""Writes the data files under src/main/assets/GameResources/ (shaders, sounds, scene lists,
textures, images, fonts) in the byte layouts the loaders read (see FinalTexture, Texture, Frame,
FrameGroup, Emitter, SceneList, Scene, SoundList). Placeholder art: one solid shape per thing,
a word on it where it needs one. Glyphs are rasterised from the machine's DejaVu TrueType fonts
(Debian package fonts-dejavu-core). Python 3 standard library only.
Run: python3 tools/make_assets.py"""
import math, os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets', 'GameResources')
FONT_DIR = '/usr/share/fonts/truetype/dejavu/'

# ---------------------------------------------------------------- TrueType glyphs

class TTF:
	def __init__(self, path):
		d = self.d = open(path, 'rb').read()
		n = struct.unpack('>H', d[4:6])[0]
		self.t = {d[12 + 16 * i:16 + 16 * i].decode('latin-1'): struct.unpack('>I', d[20 + 16 * i:24 + 16 * i])[0] for i in range(n)}
		h = self.t['head']
		self.upem = struct.unpack('>H', d[h + 18:h + 20])[0]
		self.longloca = struct.unpack('>h', d[h + 50:h + 52])[0]
		hh = self.t['hhea']
		self.ascent, self.descent = struct.unpack('>hh', d[hh + 4:hh + 8])
		self.nhm = struct.unpack('>H', d[hh + 34:hh + 36])[0]
		self.cmap = self._cmap()

	def _cmap(self):
		d, c = self.d, self.t['cmap']
		for i in range(struct.unpack('>H', d[c + 2:c + 4])[0]):
			pid, eid, off = struct.unpack('>HHI', d[c + 4 + 8 * i:c + 12 + 8 * i])
			s = c + off
			if pid == 3 and eid == 1 and struct.unpack('>H', d[s:s + 2])[0] == 4:
				seg = struct.unpack('>H', d[s + 6:s + 8])[0] // 2
				arr = lambda k, i: struct.unpack('>H', d[s + 14 + k * 2 * seg + (2 if k else 0) + 2 * i:s + 16 + k * 2 * seg + (2 if k else 0) + 2 * i])[0]
				m = {}
				for ch in range(32, 128):
					for i in range(seg):
						end, start = arr(0, i), arr(1, i)
						if start <= ch <= end:
							delta, ro = arr(2, i), arr(3, i)
							if ro == 0:
								m[ch] = (ch + delta) & 0xFFFF
							else:
								p = s + 16 + 6 * seg + 2 * i + ro + 2 * (ch - start)
								g = struct.unpack('>H', d[p:p + 2])[0]
								m[ch] = (g + delta) & 0xFFFF if g else 0
							break
				return m
		raise ValueError('no cmap')

	def advance(self, g):
		h = self.t['hmtx'] + 4 * min(g, self.nhm - 1)
		return struct.unpack('>H', self.d[h:h + 2])[0]

	def contours(self, g):
		d, loca = self.d, self.t['loca']
		if self.longloca:
			a, b = struct.unpack('>II', d[loca + 4 * g:loca + 4 * g + 8])
		else:
			a, b = [2 * v for v in struct.unpack('>HH', d[loca + 2 * g:loca + 2 * g + 4])]
		if a == b:
			return []
		p = self.t['glyf'] + a
		nc = struct.unpack('>h', d[p:p + 2])[0]
		if nc < 0:
			out, q = [], p + 10
			while True:
				fl, gi = struct.unpack('>HH', d[q:q + 4]); q += 4
				if fl & 1:
					dx, dy = struct.unpack('>hh', d[q:q + 4]); q += 4
				else:
					dx, dy = struct.unpack('>bb', d[q:q + 2]); q += 2
				if fl & 8: q += 2
				elif fl & 0x40: q += 4
				elif fl & 0x80: q += 8
				out += [[(x + dx, y + dy, on) for x, y, on in c] for c in self.contours(gi)]
				if not fl & 0x20:
					return out
		ends = struct.unpack('>%dH' % nc, d[p + 10:p + 10 + 2 * nc])
		q = p + 10 + 2 * nc
		q += 2 + struct.unpack('>H', d[q:q + 2])[0]
		npts = ends[-1] + 1
		flags = []
		while len(flags) < npts:
			f = d[q]; q += 1
			flags.append(f)
			if f & 8:
				flags += [f] * d[q]; q += 1
		xs, ys = [], []
		for arr, short, same in ((xs, 2, 16), (ys, 4, 32)):
			v = 0
			for f in flags[:npts]:
				if f & short:
					dv = d[q]; q += 1
					v += dv if f & same else -dv
				elif not f & same:
					v += struct.unpack('>h', d[q:q + 2])[0]; q += 2
				arr.append(v)
		out, s = [], 0
		for e in ends:
			out.append([(xs[i], ys[i], flags[i] & 1) for i in range(s, e + 1)])
			s = e + 1
		return out

	def outline(self, ch, scale, ox, oy):
		"""Polylines in pixels for char ch, baseline at oy, y down."""
		polys = []
		for c in self.contours(self.cmap.get(ch, 0)):
			pts = []
			n = len(c)
			start = next((i for i in range(n) if c[i][2]), None)
			if start is None:
				c = [((c[i][0] + c[(i + 1) % n][0]) / 2, (c[i][1] + c[(i + 1) % n][1]) / 2, 1) if k else c[i] for i in range(n) for k in (0, 1)]
				n, start = len(c), 1
			c = c[start:] + c[:start]
			prev = c[0]
			pts.append(prev[:2])
			i = 1
			while i <= n:
				cur = c[i % n]
				if cur[2]:
					pts.append(cur[:2]); prev = cur; i += 1
				else:
					nxt = c[(i + 1) % n]
					end = nxt if nxt[2] else ((cur[0] + nxt[0]) / 2, (cur[1] + nxt[1]) / 2, 1)
					for k in range(1, 5):
						t = k / 4
						pts.append(((1 - t) ** 2 * prev[0] + 2 * t * (1 - t) * cur[0] + t * t * end[0], (1 - t) ** 2 * prev[1] + 2 * t * (1 - t) * cur[1] + t * t * end[1]))
					prev = end
					i += 2 if nxt[2] else 1
			polys.append([(ox + x * scale, oy - y * scale) for x, y in pts])
		return polys

	def text_width(self, text, size):
		return sum(self.advance(self.cmap.get(ord(ch), 0)) for ch in text) * size / self.upem

	def text_polys(self, text, size, x, y):
		"""size = em height in pixels; (x, y) = left end of the baseline."""
		s, polys = size / self.upem, []
		for ch in text:
			g = self.cmap.get(ord(ch), 0)
			polys += self.outline(ord(ch), s, x, y)
			x += self.advance(g) * s
		return polys

def coverage(polys, w, h, ss=4):
	"""Anti-aliased nonzero-winding coverage (0..255) of polylines on a w x h grid: ss sub-rows
	per pixel row, exact span widths across."""
	edges = []
	for p in polys:
		for i in range(len(p)):
			(x0, y0), (x1, y1) = p[i], p[(i + 1) % len(p)]
			if y0 != y1:
				edges.append((x0, y0, x1, y1, 1 if y1 > y0 else -1))
	acc = [0.0] * (w * h)
	for sy in range(h * ss):
		yc = (sy + 0.5) / ss
		xs = sorted((x0 + (yc - y0) * (x1 - x0) / (y1 - y0), dirn) for x0, y0, x1, y1, dirn in edges if (y0 <= yc < y1) or (y1 <= yc < y0))
		row, wind = (sy // ss) * w, 0
		for i in range(len(xs) - 1):
			wind += xs[i][1]
			if wind:
				a, b = max(xs[i][0], 0.0), min(xs[i + 1][0], float(w))
				px = int(a)
				while px < b:
					acc[row + px] += min(px + 1, b) - max(px, a)
					px += 1
	return bytes(min(255, int(v * 255 / ss + 0.5)) for v in acc)

# ---------------------------------------------------------------- images

class Canvas:
	def __init__(self, w, h):
		self.w, self.h = w, h
		self.px = bytearray(w * h * 4)

	def rect(self, x, y, w, h, col):
		x, y, w, h = int(x), int(y), int(w), int(h)
		c = bytes(col) if len(col) == 4 else bytes(col) + b'\xff'
		for yy in range(max(y, 0), min(y + h, self.h)):
			a = (yy * self.w + max(x, 0)) * 4
			n = min(x + w, self.w) - max(x, 0)
			if n > 0:
				self.px[a:a + 4 * n] = c * n

	def mask(self, m, x0, y0, w, h, col):
		"""Blends colour col through an alpha mask of w x h placed at (x0, y0)."""
		for y in range(h):
			for x in range(w):
				a = m[y * w + x]
				if a:
					p = ((y0 + y) * self.w + x0 + x) * 4
					if a == 255 or self.px[p + 3] == 0:
						self.px[p:p + 4] = bytes(col[:3]) + bytes([a if self.px[p + 3] == 0 else 255])
					else:
						for k in range(3):
							self.px[p + k] = (col[k] * a + self.px[p + k] * (255 - a)) // 255

	def polys(self, polys, x, y, w, h, col):
		self.mask(coverage([[(px - x, py - y) for px, py in p] for p in polys], w, h), x, y, w, h, col)

	def png(self):
		raw = b''.join(b'\0' + bytes(self.px[y * self.w * 4:(y + 1) * self.w * 4]) for y in range(self.h))
		chunk = lambda t, b: struct.pack('>I', len(b)) + t + b + struct.pack('>I', zlib.crc32(t + b) & 0xffffffff)
		return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')

LABEL = TTF(FONT_DIR + 'DejaVuSansCondensed-Bold.ttf')

def ellipse(cx, cy, rx, ry, n=32):
	return [[(cx + rx * math.cos(2 * math.pi * i / n), cy + ry * math.sin(2 * math.pi * i / n)) for i in range(n)]]

def shade(col, k):
	return tuple(max(0, min(255, int(c * k))) for c in col[:3])

def text_color(col):
	return (0, 0, 0) if col[0] * 0.3 + col[1] * 0.59 + col[2] * 0.11 > 150 else (255, 255, 255)

def label(cv, x, y, w, h, text, col, outline=None):
	"""Word centred in a cell, as large as fits (up to half the height per line)."""
	lines = text.split('\n')
	size = min(h * 0.8 / len(lines), h * 0.5)
	widest = max(LABEL.text_width(l, 1) for l in lines)
	if widest * size > w * 0.9:
		size = w * 0.9 / widest
	lh = size * 1.1
	top = y + (h - lh * len(lines)) / 2
	polys = []
	for i, l in enumerate(lines):
		polys += LABEL.text_polys(l, size, x + (w - LABEL.text_width(l, size)) / 2, top + lh * i + size * 0.8)
	for dx, dy in ((-1, 0), (1, 0), (0, -1), (0, 1)) if outline else ():
		cv.polys([[(px + dx, py + dy) for px, py in p] for p in polys], x, y, w, h, outline)
	cv.polys(polys, x, y, w, h, col)

def draw(style, col, text=None):
	"""A drawing function for one cell: 'box' (rectangle with a darker border), 'disc', 'ring',
	'bar' (no border) or 'word' (only the word)."""
	def f(cv, x, y, w, h):
		b = max(1, min(w, h) // 12)
		if style == 'box':
			cv.rect(x, y, w, h, shade(col, 0.55))
			cv.rect(x + b, y + b, w - 2 * b, h - 2 * b, col)
		elif style == 'bar':
			cv.rect(x, y, w, h, col)
		elif style == 'disc':
			cv.polys(ellipse(x + w / 2, y + h / 2, w / 2 - 0.5, h / 2 - 0.5), x, y, w, h, shade(col, 0.55))
			cv.polys(ellipse(x + w / 2, y + h / 2, w / 2 - b - 0.5, h / 2 - b - 0.5), x, y, w, h, col)
		elif style == 'ring':
			cv.polys(ellipse(x + w / 2, y + h / 2, w / 2 - 0.5, h / 2 - 0.5) + [ellipse(x + w / 2, y + h / 2, w / 2 - b - 0.5, h / 2 - b - 0.5)[0][::-1]], x, y, w, h, col)
		if text:
			label(cv, x + b, y + b, w - 2 * b, h - 2 * b, text, text_color(col) if style != 'word' else col, (20, 20, 20) if style == 'word' else None)
	return f

class Atlas:
	"""One image, filled shelf by shelf (a cell goes on the first shelf tall enough with room)."""
	def __init__(self, name, w, h, wrap=0):
		self.name, self.cv, self.wrap = name, Canvas(w, h), wrap
		self.shelves, self.cells = [], {}

	def alloc(self, w, h):
		for sh in self.shelves:
			if sh[1] >= h and sh[2] + w <= self.cv.w:
				sh[2] += w + 2
				return sh[2] - w - 2, sh[0]
		y = self.shelves[-1][0] + self.shelves[-1][1] + 2 if self.shelves else 0
		if y + h > self.cv.h or w > self.cv.w:
			raise ValueError('atlas %s is full' % self.name)
		self.shelves.append([y, h, w + 2])
		return 0, y

# ---------------------------------------------------------------- binary writers (little endian)

def u8(v): return struct.pack('<B', v)
def i32(v): return struct.pack('<i', v)
def f32(*v): return struct.pack('<%df' % len(v), *v)
def f64(v): return struct.pack('<d', v)
def s(v):
	b = v.encode('utf-8')
	assert len(b) < 128, v
	return u8(len(b)) + b
def arr(items, fn=lambda x: x): return i32(len(items)) + b''.join(fn(x) for x in items)
def dct(pairs): return i32(len(pairs)) + b''.join(s(k) + v for k, v in pairs)

def props(p):
	"""Properties: int -> type 0, float -> 1, str -> 3, ('ip', x, y) -> 4 (intPoint), list of floats -> 11."""
	out = []
	for k, v in p.items():
		if isinstance(v, bool) or isinstance(v, int): b = u8(0) + i32(v)
		elif isinstance(v, float): b = u8(1) + f32(v)
		elif isinstance(v, str): b = u8(3) + s(v)
		elif isinstance(v, tuple) and v[0] == 'ip': b = u8(4) + i32(v[1]) + i32(v[2])
		else: b = u8(11) + arr(v, lambda x: f32(x))
		out.append((k, b))
	return dct(out)

def emitter(group, layer=0):
	"""Inert emitter (Emitter.initFromData, 165 bytes): ends on its first step with no particle."""
	return (u8(1) + u8(0) + u8(0) + f32(0.001, 0, 0) + f32(1000, 0) + f32(1, 1) + u8(0) + f32(0, 0, 0, 0, 0, 0) + f32(0)
		+ f32(0, 0) + i32(layer) + i32(group) + f32(1, 1, 1, 1) + i32(1) + f32(0.5, 0) + f32(0) + u8(0) + f32(0) + u8(0)
		+ u8(0) + f32(0, 0, 0, 0, 0, 0) + f32(0) + u8(0) + f32(0) + f32(1, 0) + u8(0) + f32(0, 0))

class Tx:
	"""A .tx file: location, Texture block (triangle-strip frames: TL, TR, BL, BR), then the four
	name sections. Texel size = design size * scale."""
	def __init__(self, scale=0.5):
		self.scale, self.images, self.verts, self.groups, self.gnames = scale, [], [], [], {}
		self.bundles, self.bnames, self.emitters, self.enames, self.ebundles, self.ebnames = [], {}, [], {}, [], {}

	def image(self, atlas):
		for i, a in enumerate(self.images):
			if a is atlas: return i
		self.images.append(atlas)
		return len(self.images) - 1

	def frame(self, atlas, w, h, fn, origin='c', shape=None, key=None, ts=None):
		"""A w x h design-unit frame drawn by fn into a new cell of atlas, or into the cell already
		drawn under key. origin 'c' centres the rect, 't' puts its top left at 0, or an (x, y)
		gives it. ts overrides the texel scale."""
		cell = atlas.cells.get(key)
		if cell is None:
			ts = ts or self.scale
			cw, ch = max(2, int(round(w * ts))), max(2, int(round(h * ts)))
			cx, cy = atlas.alloc(cw, ch)
			if fn: fn(atlas.cv, cx, cy, cw, ch)
			cell = (cx, cy, cw, ch)
			if key is not None: atlas.cells[key] = cell
		cx, cy, cw, ch = cell
		x, y = (-w / 2, -h / 2) if origin == 'c' else (0, 0) if origin == 't' else origin
		W, H = atlas.cv.w, atlas.cv.h
		u0, v0, u1, v1 = (cx + 0.5) / W, (cy + 0.5) / H, (cx + cw - 0.5) / W, (cy + ch - 0.5) / H
		off = len(self.verts) // 4
		self.verts += [x, y, u0, v0, x + w, y, u1, v0, x, y + h, u0, v1, x + w, y + h, u1, v1]
		if shape == 'rect':
			shape = [[(x, y), (x + w, y), (x + w, y + h), (x, y + h)]]
		elif shape == 'oct':
			shape = [[(x + w / 2 + w / 2 * math.cos(math.pi * (k + 0.5) / 4), y + h / 2 + h / 2 * math.sin(math.pi * (k + 0.5) / 4)) for k in range(8)]]
		return dict(img=self.image(atlas), off=off, n=4, rect=(x, y, w, h), trect=(cx / W, cy / H, cw / W, ch / H), shape=shape)

	def blank(self, atlas, w, h):
		"""A frame that draws nothing (vertex count 0), e.g. a destroyed brick."""
		return dict(img=self.image(atlas), off=0, n=0, rect=(-w / 2, -h / 2, w, h), trect=(0, 0, 0, 0), shape=None)

	def add(self, items, names, item, name):
		"""Appends item, names it when a name is given, and returns its index."""
		items.append(item)
		if name: names[name] = len(items) - 1
		return len(items) - 1

	def group(self, frames, name=None, kind=0, fps=10.0):
		return self.add(self.groups, self.gnames, (frames, kind, fps), name)

	def bundle(self, groups, name=None):
		return self.add(self.bundles, self.bnames, groups, name)

	def emitter(self, name=None, group=0):
		return self.add(self.emitters, self.enames, emitter(group), name)

	def ebundle(self, emitters, name=None):
		return self.add(self.ebundles, self.ebnames, emitters, name)

	def data(self):
		def fr(f):
			b = i32(f['img']) + i32(f['off']) + i32(f['n']) + f32(*f['rect']) + f32(*f['trect'])
			if f['shape']:
				b += u8(1) + i32(len(f['shape'])) + b''.join(i32(len(p)) for p in f['shape'])
				b += b''.join(f32(*pt) for p in f['shape'] for pt in p)
			else:
				b += u8(0)
			return b
		out = s('') + arr(self.images, lambda a: s(a.name + '.png') + i32(a.cv.w) + i32(a.cv.h) + u8(a.wrap) + u8(0))
		out += u8(1) + u8(0) * 4 + i32(4 * len(self.verts)) + f32(*self.verts)
		out += arr(self.groups, lambda g: arr(g[0], fr) + u8(g[1]) + f64(g[2]))
		out += dct([(k, i32(v)) for k, v in self.gnames.items()])
		out += arr(self.bundles, lambda b: arr(b, i32)) + dct([(k, i32(v)) for k, v in self.bnames.items()])
		out += arr(self.emitters) + dct([(k, i32(v)) for k, v in self.enames.items()])
		out += arr(self.ebundles, lambda b: arr(b, i32)) + dct([(k, i32(v)) for k, v in self.ebnames.items()])
		return out

def font(tx, atlas, name, ttf, size, margin, col, outline=None):
	"""96 glyph frames (codes 32..127) with top-left origin, one texel per design unit; each frame
	is the glyph's advance plus both margins wide. Code 127 is a round icon."""
	frames = []
	h = int(size * 1.25)
	for ch in range(32, 128):
		adv = size * 0.7 if ch == 127 else ttf.text_width(chr(ch), size)
		w = int(math.ceil(adv)) + 2 * margin
		def fn(cv, x, y, cw, chh, ch=ch):
			if ch == 127:
				polys = ellipse(x + cw / 2, y + chh * 0.45, size * 0.3, size * 0.3)
			else:
				polys = ttf.text_polys(chr(ch), size, x + margin, y + size)
			if outline:
				for dx, dy in ((-2, 0), (2, 0), (0, -2), (0, 2)):
					cv.polys([[(px + dx, py + dy) for px, py in p] for p in polys], x, y, cw, chh, outline)
			cv.polys(polys, x, y, cw, chh, col)
		frames.append(tx.frame(atlas, w, h, fn, origin='t', key=(size, margin, ch), ts=1))
	return tx.group(frames, name)

# ---------------------------------------------------------------- scene lists

class Scenes:
	"""A .sc file: texture name, neighbour flags, object templates, link templates, scenes."""
	def __init__(self, texture, straight=1, marked=0):
		self.texture, self.straight, self.marked = texture, straight, marked
		self.templates, self.tindex, self.scenes = [], {}, []

	def template(self, name, bundle, ebundle, overlay=-1, layer=0, p=None):
		self.tindex[name] = len(self.templates)
		self.templates.append(s(name) + i32(bundle) + i32(overlay) + i32(ebundle) + i32(layer) + props(p or {}))

	def scene(self, size, p, objects, neighbours=None, marked=None):
		"""objects = [(template name, x, y)]; neighbours default to the objects 90 units away."""
		b = f32(*size) + props(p) + arr(objects, lambda o: i32(self.tindex[o[0]]) + f32(o[1], o[2], 0) + i32(0))
		if self.straight:
			for i, o in enumerate(objects):
				nb = neighbours[i] if neighbours else [j for j, q in enumerate(objects) if abs(q[1] - o[1]) + abs(q[2] - o[2]) == 90]
				b += arr(nb, i32)
				if self.marked:
					b += arr(marked[i] if marked else nb, i32)
		self.scenes.append(b + i32(0))

	def data(self):
		out = s(self.texture) + u8(self.straight) + u8(0) + u8(self.marked) + arr(self.templates) + arr([])
		offs, pos = [], 0
		for sc in self.scenes:
			offs.append(pos); pos += len(sc)
		return out + arr(offs, i32) + b''.join(self.scenes)

# ---------------------------------------------------------------- contents

GREY, BLUE, GREEN, RED, YELLOW, ORANGE, PURPLE, CYAN, BROWN, WHITE, SLATE, GOLD = (120, 120, 120), (50, 110, 210), (40, 165, 70), (205, 50, 45), (235, 210, 40), (235, 135, 30), (125, 70, 170), (60, 200, 220), (130, 85, 45), (240, 240, 240), (70, 82, 105), (230, 180, 40)
BODY = TTF(FONT_DIR + 'DejaVuSans-Bold.ttf')

def fonts(tx, atlas, prefix):
	"""Base font (offset 32, margins 2/2) and bonus font (offset 32, margins 6/6)."""
	font(tx, atlas, prefix + '-FontBase', BODY, 36, 2, WHITE)
	font(tx, atlas, prefix + '-FontBonus', BODY, 48, 6, (255, 215, 60), outline=(90, 50, 0))

def particles(tx, atlas):
	"""The frame group every emitter names as its particle group."""
	return tx.group([tx.frame(atlas, 16, 16, draw('disc', WHITE), key='particle')], 'Particles')

# Menu-Elements, indexes fixed by Core.menuFrameMenuElements*: (word, colour, style, width, height).
ICON = 140
def menu_elements():
	icons = ['ACHIEVE', 'AD', 'ADD', 'BACK', 'CAMPAIGN', 'CANCEL', 'COLLECT', 'CONTINUE', 'SHARE', 'GIFT', 'RANKS', 'LOCKED', 'MINE', 'MISSIONS', 'MUSIC', 'MUSIC\nOFF', 'OK', 'PADDLE\nSPEED', 'RANDOM', 'RESTART', 'SETTINGS', 'SOUND', 'SOUND\nOFF', 'UPGRADES', 'WEB']
	e = [(w, WHITE, 'word', ICON, ICON) for w in icons]
	states = [('', GREY), ('', BLUE), ('', GREEN)]
	for size, (w, h), kinds in (('L', (280, 280), 'NW'), ('M', (200, 200), 'NW'), ('S', (140, 140), 'NW')):
		for k in kinds:
			ww = w * 2 if k == 'W' else w
			if size == 'M' and k == 'W':
				e.append(('', BLUE, 'box', ww, h))
				continue
			e += [(t, c, 'box', ww, h) for t, c in states]
			if size == 'L' and k == 'N':
				e.append(('SOON', (60, 60, 60), 'box', w, h))
	assert len(e) == 42
	e += [('!', RED, 'disc', 80, 80), ('', WHITE, 'disc', 40, 40), ('NO\nCONNECTION', RED, 'box', 240, 120)]
	e += [('#%d' % i, SLATE, 'box', 120, 120) for i in range(45, 52)]
	e += [('', (35, 40, 55), 'box', 300, 100)] * 5
	e += [('GIFT', GOLD, 'box', 160, 160)] + [('#%d' % i, SLATE, 'box', 120, 120) for i in range(58, 66)]
	e += [('GROUP', GREEN, 'box', 300, 60)] + [('#%d' % i, SLATE, 'box', 120, 120) for i in range(67, 70)]
	e += [('DOWN', YELLOW, 'box', 120, 80), ('UP', YELLOW, 'box', 120, 80), ('', BROWN, 'bar', 300, 20), ('WAGON', BROWN, 'box', 150, 100)]
	e += [('#%d' % i, SLATE, 'box', 120, 120) for i in range(74, 78)]
	e += [('GOLD', GOLD, 'disc', 120, 120), ('LEVEL', BLUE, 'box', 120, 120), ('#80', SLATE, 'box', 120, 120)]
	e += [('SHOP', GOLD, 'box', 160, 160), ('ARROW', YELLOW, 'box', 120, 120), ('SWIPE\nTO STOP', YELLOW, 'box', 240, 160), ('TOUCH', YELLOW, 'disc', 120, 120)]
	e += [('?', SLATE, 'box', 120, 120), ('*', GREY, 'disc', 60, 60), ('*', GOLD, 'disc', 60, 60)]
	e += [('', (35, 40, 55), 'bar', 400, 40), ('', GREEN, 'bar', 400, 40), ('', WHITE, 'disc', 50, 50)]
	e += [('#91', SLATE, 'box', 120, 120), ('RANDOM\nSPECIAL', PURPLE, 'box', 160, 160), ('#93', SLATE, 'box', 120, 120)]
	e += [('', YELLOW, 'ring', 300, 300), ('#95', SLATE, 'box', 120, 120), ('#96', SLATE, 'box', 120, 120)]
	e += [('', GREY, 'bar', 40, 20), ('', GREY, 'bar', 40, 20), ('HALF\nARC', BLUE, 'box', 120, 120), ('FULL\nARC', BLUE, 'box', 120, 120), ('NORMAL', BLUE, 'box', 120, 120), ('#102', SLATE, 'box', 120, 120)]
	e += [(w, ORANGE, 'box', 120, 120) for w in ('WAGONS', 'MAGNET', 'CANNON', 'GOOD\nTIME', 'BAD\nTIME', 'DROPS', 'CHAIN', 'WAGON\nGOLD')]
	e += [(w, RED, 'box', 120, 120) for w in ('FIERY', 'ICY', 'ZAP', 'OVER\nLOAD', 'SPLIT', 'PERSIST')]
	e += [('#%d' % i, SLATE, 'box', 120, 120) for i in range(117, 120)]
	assert len(e) == 120 and e[81][0] == 'SHOP' and e[111][0] == 'FIERY' and e[94][2] == 'ring'
	return e

def menu_elements_group(tx, atlas):
	return tx.group([tx.frame(atlas, w, h, draw(st, c, t), key=('me', i), ts=0.7 if st == 'word' else 0.4) for i, (t, c, st, w, h) in enumerate(menu_elements())], 'Menu-Elements')

def write(name, data):
	path = os.path.join(ROOT, name)
	os.makedirs(os.path.dirname(path), exist_ok=True)
	open(path, 'wb').write(data)

def save(*atlases):
	for a in atlases:
		write(a.name + '.png', a.cv.png())

# ---- menu: Menu-Campaign.sc + Menu.tx

# Sub-pages: chambers (x, y), 350 apart. CampaignMenuPage.postLoad walks the marked neighbours from
# the root (x 540, largest y): the main path is numbered up from the page's first index and the side
# leaf becomes the special chamber with the next index, so the pages hold levels 0-2 + special 3 and
# 4-6 + special 7. The scene lists the top chamber of the path first, which indexSpecialChamber
# skips. Levels 3 and 7 are one-level groups in Profile.levelGroups, so no group spans a special.
PAGES = [
	[(540, 1500), (540, 1150), (540, 800), (190, 1500)],
	[(540, 1500), (540, 1150), (540, 800), (890, 1500)],
]
SPECIAL_LEVELS = (3, 7)

def make_menu(shared):
	tx = Tx()
	me, th = shared['me'], Atlas('Menu-CampaignPageThumbnails-1', 256, 128)
	tx.group([tx.frame(me, 1080, 1920, draw('bar', c), origin='t', ts=1 / 60) for c in ((20, 30, 50), (25, 45, 35), (45, 30, 25), (30, 30, 30))], 'Backgrounds')
	tx.group([tx.frame(me, 120, 135, draw('bar', BROWN), key='tunnel')], 'Campaign-Tunnel-TB')
	tx.group([tx.frame(th, 220, 220, draw('box', PURPLE if k in SPECIAL_LEVELS else (BLUE, GREEN)[k // 4], ('SECRET\n%d' if k in SPECIAL_LEVELS else 'LEVEL\n%d') % (k + 1)), ts=0.25) for k in range(8)], 'Menu-CampaignPageThumbnails')
	menu_elements_group(tx, me)
	tx.group([tx.frame(me, 100, 100, draw('box', ORANGE, 'VEIN %d' % i), key=('vein', i)) for i in range(3)], 'Menu-LaunchBonusVeins')
	fonts(tx, shared['fonts'], 'Menu')
	p = particles(tx, me)
	# chamber frames, CampaignMenuChamber: 0 main, 1-4 entrances (left, top, right, bottom), 5-9 the
	# same hidden, 10 placeholder, 11 locked, 12/13 checkpoints, 14 status panel, 15-21 status,
	# 22 ball panel, 23 ball
	ent = [((-165, -30), 30, 60), ((-30, -165), 60, 30), ((135, -30), 30, 60), ((-30, 135), 60, 30)]
	ch = [tx.frame(me, 270, 270, draw('box', SLATE), key='ch0')]
	ch += [tx.frame(me, w, h, draw('bar', (150, 165, 190)), origin=o, key=('che', w)) for o, w, h in ent]
	ch += [tx.frame(me, 270, 270, draw('box', PURPLE, '?'), key='ch5')]
	ch += [tx.frame(me, w, h, draw('bar', (170, 120, 210)), origin=o, key=('chh', w)) for o, w, h in ent]
	ch += [tx.frame(me, 220, 220, draw('box', (40, 120, 130), 'PAGE'), key='ch10'), tx.frame(me, 220, 220, draw('box', GREY, 'LOCKED'), key='ch11')]
	ch += [tx.frame(me, 30, 80, draw('bar', YELLOW), key='ch12'), tx.frame(me, 80, 30, draw('bar', YELLOW), key='ch13')]
	ch += [tx.frame(me, 200, 56, draw('bar', (25, 28, 40)), origin=(-35, -28), key='ch14')]
	for i, (t, c) in enumerate((('GO', ORANGE), ('OK', GREEN), ('ALL', (80, 220, 90)), ('DONE', (90, 130, 90)), ('KEY', PURPLE), ('GO', PURPLE), ('DONE', GOLD))):
		ch.append(tx.frame(me, 60, 60, draw('disc', c, t), key=('st', i), ts=1))
	ch += [tx.frame(me, 170, 60, draw('bar', (25, 28, 40)), key='ch22'), tx.frame(me, 24, 24, draw('disc', WHITE), key='ch23')]
	bundle = tx.bundle([tx.group(ch)])
	names = ['Campaign-ActiveCheckpoint', 'Campaign-ChamberUnlock1', 'Campaign-ChamberUnlock2', 'General-Accomplishment', 'General-Accomplishment-Independent', 'General-ActivityIndicator', 'Main-Gift-Ready1', 'Main-Gift-Ready2', 'Main-Gift-Remove', 'Main-MineWagon', 'Missions-RewardActivation', 'Upgrades-Upgrade']
	em = [tx.emitter(n, p) for n in names]
	tx.ebundle(em[:3], 'LaunchBonus-Veins')
	write('Menu.tx', tx.data())
	save(th)

	sc = Scenes('Menu.tx', straight=1, marked=1)
	sc.template('Campaign-Level', bundle, -1)
	def page(chambers):
		objs = [('Campaign-Level', x, y) for x, y in chambers]
		nb = [[j for j, q in enumerate(chambers) if abs(q[0] - c[0]) + abs(q[1] - c[1]) == 350] for c in chambers]
		return objs, nb
	top_first = lambda cs: [cs[2], cs[0], cs[1], cs[3]]
	# page 0: chamber k opens page k; the root (x 540, lowest) gets index 1
	objs, nb = page([(540, 1150), (540, 1500)])
	sc.scene((1080, 1920), {}, objs, nb, nb)
	for cs in PAGES:
		objs, nb = page(top_first(cs))
		sc.scene((1080, 1920), {}, objs, nb, nb)
	write('Menu-Campaign.sc', sc.data())

# ---- in-game: MainTextures.tx

BALL_TYPES = [('Ancient', (170, 140, 90)), ('Plain', WHITE), ('Fiery', (240, 90, 30)), ('Icy', (150, 220, 255)), ('Lightning', (250, 240, 90)), ('Overload', (200, 60, 200)), ('Split', (90, 220, 120)), ('Persistent', (90, 120, 240))]

def make_main(shared):
	tx = Tx()
	ui, me = Atlas('UI-Elements', 512, 512), shared['me']
	p = particles(tx, ui)
	tx.group([tx.frame(ui, 40, 40, draw('disc', CYAN))], 'Effects')
	samples = Atlas('LevelObjects-BallSamples', 256, 32)
	tx.group([tx.frame(samples, 60, 60, draw('disc', c, n[0])) for n, c in BALL_TYPES], 'LevelObjects-Ball-Samples')
	tx.group([tx.frame(ui, 60, 60, draw('box', GOLD, 'KEY'), ts=1, shape='rect')], 'LevelObjects-Key')
	pu = [('GOLD', GOLD), ('FIRE', (240, 90, 30)), ('ICE', (150, 220, 255)), ('ZAP', (250, 240, 90)), ('HEAVY', GREY), ('OVER', (200, 60, 200)), ('FAST', ORANGE), ('SPLIT', GREEN), ('DIG', BROWN), ('GUN', BLUE), ('WIDE', GREEN), ('LOCK', RED), ('MAGNET', PURPLE), ('SHRINK', RED), ('SLOW', RED)]
	tx.group([tx.frame(ui, 90, 60, draw('box', c, t), ts=1, shape='rect') for t, c in pu], 'LevelObjects-PowerUps')
	tx.group([tx.frame(ui, 60, 80, draw('box', c, 'TAB'), ts=1, shape='rect') for c in (CYAN, GREY)], 'LevelObjects-Tablet')
	menu_elements_group(tx, me)
	dark = (30, 34, 48)
	uie = [(300, 90, 'box', dark, ''), (200, 60, 'box', GREY, ''), (200, 60, 'box', GREY, ''), (500, 90, 'box', dark, ''), (300, 90, 'box', dark, ''),
		(200, 200, 'box', dark, ''), (200, 200, 'disc', GREY, ''), (200, 200, 'disc', GREEN, ''), (100, 100, 'disc', GREY, 'STOP'), (100, 100, 'disc', RED, 'STOP'),
		(60, 60, 'ring', WHITE, ''), (120, 120, 'box', BLUE, 'PAUSE'), (200, 80, 'box', ORANGE, 'STREAK')]
	tx.group([tx.frame(ui, w, h, draw(st, c, t)) for w, h, st, c, t in uie], 'UI-Elements')
	fonts(tx, shared['fonts'], 'UI')
	for name, col in sorted(BALL_TYPES):
		a = Atlas('LevelObjects-Ball-' + name, 64, 64)
		base = tx.frame(a, 60, 60, draw('disc', col))
		glow = tx.frame(a, 60, 60, draw('disc', shade(col, 1.3) + (120,)))
		gs = [base, base, glow, tx.frame(a, 60, 60, draw('disc', (0, 0, 0, 90))), tx.frame(a, 60, 60, draw('ring', WHITE)), glow]
		tx.bundle([tx.group([f]) for f in gs], 'LevelObjects-Ball-BaseType-' + name)
		save(a)
	for name, col in (('Fiery', (240, 90, 30)), ('Icy', (150, 220, 255)), ('Lightning', (250, 240, 90)), ('Massive', GREY), ('Overload', (200, 60, 200))):
		f = tx.frame(ui, 60, 60, draw('disc', col))
		tx.bundle([tx.group([f]), tx.group([f]), tx.group([f]), tx.group([tx.frame(ui, 60, 60, draw('ring', col))])], 'LevelObjects-Ball-DestructionEffect-' + name)
	rope = Atlas('LevelObjects-Rope', 16, 16, wrap=1)
	for shape, col in (('HalfArc', BLUE), ('FullArc', GREEN)):
		fr = [tx.frame(rope, 120, 12, draw('bar', (200, 190, 150)), origin=(-60, -6), ts=8 / 60)]
		fr += [tx.frame(ui, 40, 36, draw('box', shade(col, 0.8)), origin=(-40, -18), shape='rect'),
			tx.frame(ui, 150, 36, draw('bar', col), shape='rect'),
			tx.frame(ui, 40, 36, draw('box', shade(col, 0.8)), origin=(0, -18), shape='rect')]
		fr += [tx.frame(ui, 30, 50, draw('box', GREY, 'GUN')), tx.frame(ui, 30, 50, draw('box', GREY, 'GUN')), tx.frame(ui, 40, 40, draw('disc', ORANGE)),
			tx.frame(ui, 60, 36, draw('box', PURPLE, 'INV')), tx.frame(ui, 40, 40, draw('box', RED, 'L')), tx.frame(ui, 80, 40, draw('box', RED, 'LOCK')),
			tx.frame(ui, 40, 40, draw('box', RED, 'L')), tx.frame(ui, 150, 36, draw('box', (60, 20, 20), 'X'))]
		tx.bundle([tx.group(fr), tx.group([tx.frame(ui, 16, 40, draw('bar', ORANGE))])], 'LevelObjects-Paddle-' + shape)
	names = ['Ball-Effect-Collision', 'Ball-Effect-Regain-Arrive', 'Ball-Effect-Regain-Trail', 'Collectable-Key-Acquire', 'Collectable-Tablet-Acquire', 'General-Accomplishment-Independent', 'GoldMultiplier-Acquire1', 'GoldMultiplier-Acquire2', 'Missions-RewardActivation', 'UI-ActivityIndicator', 'UI-LevelGroupFinished', 'UI-MissionCriteriaMet']
	em = [tx.emitter(n, p) for n in names] + [tx.emitter(None, p)]
	for n in ('Ball-Effect-ExtraGold', 'Ball-Effect-Fiery', 'Ball-Effect-Icy', 'Ball-Effect-Lightning', 'Ball-Effect-Massive', 'Ball-Effect-Overload', 'Ball-Sample', 'Collectable-Key', 'Collectable-PowerUp', 'Collectable-Tablet', 'Paddle-HalfArc', 'Paddle-FullArc'):
		tx.ebundle(em if n.startswith('Paddle') else em[:4], n)
	write('MainTextures.tx', tx.data())
	save(ui, samples, rope)

# ---- levels: Levels.tx shared by Campaign.sc and Mine.sc

BRICKS = {  # template name: (hit points, colour, word); 0 hit points = unbreakable
	'Brick-Simple1HP-090x090-Green': (1, GREEN, ''), 'Brick-Simple2HP-090x090-Yellow': (2, YELLOW, '2'), 'Brick-Simple3HP-090x090-Orange': (3, ORANGE, '3'),
	'Brick-Unbreakable-090x090-Dark': (0, (70, 70, 75), 'X'), 'Brick-Glass-090x090-Cyan': (1, CYAN, 'GLASS'), 'Brick-Bomb-090x090-Black': (1, (40, 40, 40), 'BOMB'),
	'Brick-Crate-090x090-Blue': (1, BROWN, 'CRATE'), 'Brick-Gold-090x090-Gold': (1, GOLD, '$'), 'Brick-Vein-090x090-Blue': (1, (40, 80, 200), 'VEIN'),
	'Brick-Simple1HP-090x090-Gray': (1, (150, 150, 150), ''), 'Brick-Simple2HP-090x090-Gray': (2, (125, 125, 125), '2'), 'Brick-Simple3HP-090x090-Gray': (3, (100, 100, 100), '3'), 'Brick-Simple4HP-090x090-Gray': (4, (80, 80, 80), '4'),
}
GRAY_VARIANTS = ['Brick-Simple1HP-090x090-H%d-C%d-Gray' % hc for hc in ((1, 1), (1, 2), (1, 3), (2, 1), (2, 2), (2, 3), (3, 1), (3, 2), (4, 1), (4, 2), (4, 3))]
COLLECTABLES = {'Collectable-Gold': (GOLD, '$', 10), 'Collectable-Crystal': (CYAN, 'C', 50), 'Collectable-Crystal-Blue': ((40, 80, 200), 'C', 25), 'Collectable-Relic-01': (PURPLE, 'R', 100)}

def make_levels():
	tx = Tx()
	a = Atlas('Level-Objects', 512, 512)
	grinder = Atlas('Level-Grinder', 32, 32, wrap=1)
	tx.group([tx.frame(a, 20, 90, draw('bar', CYAN)), tx.frame(a, 40, 40, draw('disc', ORANGE)), tx.frame(a, 40, 40, draw('disc', RED)), tx.frame(a, 50, 50, draw('disc', RED)),
		tx.frame(a, 60, 60, draw('disc', RED)), tx.frame(a, 16, 64, draw('bar', (200, 220, 255))), tx.frame(a, 40, 40, draw('disc', (150, 180, 255, 120))), tx.frame(a, 12, 12, draw('disc', WHITE))], 'Effects')
	p = particles(tx, a)
	bg = [tx.frame(a, 1080, 1920, draw('bar', (22, 26, 38)), origin='t', ts=1 / 60), tx.frame(a, 120, 1920, draw('bar', (50, 40, 35)), origin=(-120, 0), ts=1 / 60),
		tx.frame(a, 120, 1920, draw('bar', (50, 40, 35)), origin='t', ts=1 / 60)]
	bg += [tx.frame(a, 1080, 90, draw('bar', c), origin=(0, -90), ts=1 / 30) for c in ((60, 45, 35), (90, 30, 20), (60, 45, 35), (40, 35, 30), (40, 35, 30), (40, 35, 30), (200, 70, 20), (60, 60, 60), (60, 60, 60))]
	tx.group(bg, 'Background')
	tx.group([tx.frame(grinder, 96, 120, draw('box', (110, 110, 120)), origin='t', ts=0.25)], 'Background-Grinder')
	tx.group([tx.frame(a, 1080, 40, draw('bar', c), ts=1 / 30) for c in ((80, 80, 80), (95, 95, 95))], 'Background-Conveyor', kind=2)
	for e in 'BT':
		tx.group([tx.frame(a, 90, 20, draw('bar', shade(BROWN, k)), origin=(-45, 25 if e == 'B' else -45)) for k in (0.8, 1, 1.2)], 'Overlay-Brick-WagonEdge-' + e)
	for h in range(1, 5):
		tx.group([tx.frame(a, 90, 90, draw('word', (230, 230, 230), 'WEB'))], 'Overlay-Brick-Web-H%d' % h)
	tx.group([tx.frame(a, 50, 50, draw('box', PURPLE, 'R%d' % i)) for i in (1, 2, 3)], 'Collectable-Relic-Any')
	em = [tx.emitter(None, p) for _ in range(8)]
	tx.ebundle(em[:6], 'Effects')
	tx.ebundle(em[:6], 'Background')
	bricks = tx.ebundle(em)
	bundles = {}
	frozen = tx.frame(a, 90, 90, draw('box', (200, 235, 255), 'ICE'))
	for name, (hp, col, word) in BRICKS.items():
		if hp == 0:
			gs = [[tx.frame(a, 90, 90, draw('box', col, word), shape='rect')], [frozen], [tx.frame(a, 90, 90, draw('box', shade(col, 0.6))), tx.blank(a, 90, 90)]]
		else:
			gs = [[tx.frame(a, 90, 90, draw('box', shade(col, 1 - 0.15 * k), word if k == 0 or not word.isdigit() else str(hp - k)), shape='rect' if k == 0 else None)] for k in range(hp)]
			gs += [[tx.blank(a, 90, 90)], [frozen]]
		bundles[name] = tx.bundle([tx.group(g, kind=4 if hp == 0 and i == 2 else 0) for i, g in enumerate(gs)])
	for name in GRAY_VARIANTS:
		bundles[name] = bundles['Brick-Simple1HP-090x090-Gray']
	for name, (col, word, v) in COLLECTABLES.items():
		bundles[name] = tx.bundle([tx.group([tx.frame(a, 40, 40, draw('disc' if 'Gold' in name else 'box', col, word), shape='oct')])])
	bundles['Special-Wagon'] = tx.bundle([tx.group([tx.frame(a, 140, 170, draw('box', BROWN, 'WAGON'), shape='rect', key='wagon') for _ in range(2)])])
	bundles['Overlay-Rail'] = tx.bundle([tx.group([tx.frame(a, 240, 20, draw('bar', (90, 70, 50)))])])
	write('Levels.tx', tx.data())
	save(a, grinder)

	def templates(sc, names):
		for n in names:
			p = {}
			if n in COLLECTABLES: p['Collectable-Value'] = COLLECTABLES[n][2]
			if n.startswith('Brick-Gold'): p['Brick-CollectableType'] = 1
			if n.startswith('Brick-Vein'): p['Brick-CollectableType'] = 2
			sc.template(n, bundles[n], bricks, layer=1 if n.startswith('Overlay') else 0, p=p)

	# Campaign.sc: scene k = campaign level k (chamber index on the menu)
	sc = Scenes('Levels.tx')
	templates(sc, [n for n in BRICKS if not n.endswith('Gray') and 'Vein' not in n] + list(COLLECTABLES))
	def grid(rows, top=360):
		"""rows of 12 letters: . empty, 1/2/3 simple bricks, X unbreakable, G glass, B bomb,
		C crate, $ gold"""
		key = {'1': 'Brick-Simple1HP-090x090-Green', '2': 'Brick-Simple2HP-090x090-Yellow', '3': 'Brick-Simple3HP-090x090-Orange', 'X': 'Brick-Unbreakable-090x090-Dark',
			'G': 'Brick-Glass-090x090-Cyan', 'B': 'Brick-Bomb-090x090-Black', 'C': 'Brick-Crate-090x090-Blue', '$': 'Brick-Gold-090x090-Gold'}
		return [(key[ch], 45 + 90 * c, top + 45 + 90 * r) for r, row in enumerate(rows) for c, ch in enumerate(row) if ch != '.']
	levels = [  # levels 5 and 6 have 60 breakable bricks or more, the least that can hold a key or a tablet
		['..11111111..', '..11111111..'],
		['.1111111111.', '.1122222211.', '..11111111..'],
		['111111111111', '1X11222211X1', '111111111111'],
		['$$..CCCC..$$', 'GGGGBBBBGGGG', '..GGGGGGGG..'],
		['..22222222..', '.1111111111.', '.1X111111X1.'],
		['122222222221', '1.33333333.1', '122222222221', '111111111111', '.1111111111.', '..11111111..'],
		['X1111111111X', 'X2222222222X', 'X1111111111X', '.1111111111.', '111111111111', '.2222222222.', '..11111111..'],
		['CCCC$$$$CCCC', 'BGGGGGGGGGGB', '.GGBGGGGBGG.'],
	]
	for k, rows in enumerate(levels):
		sc.scene((1080, 1800), {'Level-IsSpecial': 1} if k in SPECIAL_LEVELS else {}, grid(rows))
	write('Campaign.sc', sc.data())

	# Mine.sc: 0 the level (no objects), 1 first stripe, 2 normal stripe, 3 rail stripe, 4 island
	sc = Scenes('Levels.tx')
	templates(sc, [n for n in BRICKS if n.endswith('Gray') or 'Vein' in n or 'Gold' in n] + GRAY_VARIANTS + list(COLLECTABLES) + ['Special-Wagon', 'Overlay-Rail'])
	gray = 'Brick-Simple1HP-090x090-Gray'
	def stripe(rows):
		return [(gray if ch == '1' else 'Brick-Gold-090x090-Gold' if ch == '$' else GRAY_VARIANTS[int(ch, 16) - 10], 45 + 90 * c, 45 + 90 * r) for r, row in enumerate(rows) for c, ch in enumerate(row) if ch != '.']
	sc.scene((1080, 1800), {}, [])
	sc.scene((1080, 360), {'Level-Special-First': 1}, stripe(['111111111111', '111111111111', '1111$$111111', '111111111111']))
	sc.scene((1080, 360), {}, stripe(['111111111111', '11A111111B11', '111111$11111', '111111111111']))
	sc.scene((1080, 360), {'Level-Special-Rail': 1}, stripe(['111111111111', '............', '............', '111111111111']))
	sc.scene((90, 90), {'Level-IslandProbability': [0.0, 1.0, 100000.0, 1.0], 'Level-IslandCollectableBrickCount': ('ip', 0, 1), 'Level-IslandCollectableBrickSuffix': 'Blue'}, [('Brick-Vein-090x090-Blue', 45, 45)])
	write('Mine.sc', sc.data())

# ---- shop and tablets: frame-group section only is read

def make_shop_tablets():
	tx = Tx(scale=0.5)
	a = Atlas('Shop-Elements', 512, 256)
	words = [('BUY\nGOLD', GOLD), ('GOLD\nx1', GOLD), ('GOLD\nx2', GOLD), ('GOLD\nx3', GOLD), ('GOLD\nx4', GOLD), ('GOLD\nx5', GOLD), ('ONE TIME\n-50%', RED), ('GOLD\nx6', GOLD)]
	tx.group([tx.frame(a, 140 if i == 6 else 150, 100 if i == 6 else 150, draw('box', c, w)) for i, (w, c) in enumerate(words)], 'Shop-Elements')
	write('ShopTextures.tx', tx.data())
	tx = Tx(scale=0.5)
	b = Atlas('Tablets', 512, 256)
	tx.group([tx.frame(b, 140, 180, draw('box', (60 + 15 * i, 150, 200 - 12 * i), 'TABLET\n%d' % (i + 1))) for i in range(10)] + [tx.frame(b, 140, 180, draw('box', GREY, '?'))], 'Tablets')
	write('TabletTextures.tx', tx.data())
	save(a, b)

# ---- sounds: AllSounds.snd and PCM WAV files (16-bit mono 8 kHz)

SOUND_NAMES = '''Ball-Add Ball-Collision-Chain-01 Ball-Collision-Chain-02 Ball-Collision-Chain-03 Ball-Collision-Fiery
Ball-Collision-Icy Ball-Collision-Lightning Ball-Collision-Overload Ball-Collision-Soft Ball-Destroy
Ball-DetonateToCollectables Ball-DetonationGlow Ball-Effect-Fiery-Apply Ball-Effect-Icy-Apply
Ball-Effect-Lightning-Apply Ball-Effect-Massive-Apply Ball-Effect-Overload-Apply Ball-ExtraGold-Apply
Ball-Regain Ball-Spawn Ball-Speed-Apply Ball-Split Ball-StickToPaddle BallOverloadProjectile-Destroy
BombBrick-Destroy Brick-Damage-Metal Brick-Damage-Rock-01 Brick-Damage-Rock-02 Brick-Damage-Rock-03
Brick-Damage-Special ChainLink-Destroy CrateBrick-Destroy CrystalBrick-Effect CrystalCollectable-Collect
GlassBrick-Destroy GoldCollectable-Collect LevelInst-Common-MissionCriteriaMet
LevelInst-Mine-Grinder-BreakingBrick LevelInst-Mine-Grinder-InProgress LevelInst-Mine-Grinder-Start
LevelInst-Mine-Grinder-Stop LevelInst-Mine-GrinderStop-Acquire LevelInst-Mine-GrinderStop-Activate
Menu-CampaignSub-CompleteLevel-Button Menu-CampaignSub-CompleteLevel-Checkpoint
Menu-CampaignSub-RevealLevel-Normal Menu-CampaignSub-RevealLevel-Special MineTrain-Moving
MineWagon-Destroy Paddle-Cannon-Apply Paddle-Cannon-FireProjectile Paddle-Destroy Paddle-Extension-Apply
Paddle-Extension-Change Paddle-Lock-Apply Paddle-Lock-Remove Paddle-Magnet-Apply Paddle-Magnet-Attract
Paddle-ReleaseBalls Paddle-Slow-Apply Paddle-Slow-Remove PaddleProjectile-Destroy PowerUp-Collect
RelicCollectable-Collect SpecialTreasure-Reveal TeslaCoilBrick-Effect UnbreakableBrick-Destroy
VeinBrick-Destroy Menu-Button'''.split()
MUSIC = ['Music-Menu', 'Music-Level', 'Music-Mine']
TONES = {'ball': 880, 'brick': 330, 'paddle': 550, 'collect': 1320, 'menu': 660, 'mine': 220}

def sound_file(name):
	n = name.lower()
	for k in ('collect', 'menu', 'mine', 'paddle', 'brick', 'ball'):
		if k in n or (k == 'collect' and ('powerup' in n or 'reveal' in n)) or (k == 'menu' and 'levelinst-common' in n) or (k == 'brick' and 'chainlink' in n):
			return k
	return 'ball'

def wav(freqs, dur):
	rate, samples = 8000, []
	for i, f in enumerate(freqs):
		n = int(rate * dur)
		samples += [int(9000 * math.sin(2 * math.pi * f * t / rate) * (1 - t / n)) for t in range(n)]
	data = struct.pack('<%dh' % len(samples), *samples)
	return b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16) + b'data' + struct.pack('<I', len(data)) + data

def make_sounds():
	for k, f in TONES.items():
		write('Sounds/%s.wav' % k, wav([f], 0.12))
	write('Sounds/music.wav', wav([262, 330, 392, 330], 0.25))
	rec = lambda name, file, music: s(name) + s('Sounds/%s.wav' % file) + i32(-1) + f32(1.0) + i32(-1) + i32(-1) + i32(0) + f32(0.05) + u8(music)
	write('AllSounds.snd', arr([rec(n, sound_file(n), 0) for n in SOUND_NAMES] + [rec(n, 'music', 1) for n in MUSIC]) + arr([]))

# ---- shaders (GLSL ES 1.00): one vertex shader, five texture fragment shaders, one colour one

VSH = '''attribute vec2 a_position;
attribute vec2 a_texCoord0;
uniform mat4 u_modelViewProjectionMatrix;
varying vec2 v_texCoord0;
void main() {
	v_texCoord0 = a_texCoord0;
	gl_Position = u_modelViewProjectionMatrix * vec4(a_position, 0.0, 1.0);
}
'''
FSH = '''precision mediump float;
uniform sampler2D u_texture0;
uniform vec4 u_tintColor0;
%svarying vec2 v_texCoord0;
void main() {
	vec4 c = texture2D(u_texture0, %s);
	gl_FragColor = %s;
}
'''
SHADERS = {
	'Texture': ('', 'v_texCoord0', 'c * u_tintColor0'),
	'TextureBackground': ('uniform vec2 u_textureOffset0;\n', 'v_texCoord0 + u_textureOffset0', 'c * u_tintColor0'),
	'TextureBackgroundLava': ('uniform vec4 u_textureRect0;\n', 'u_textureRect0.xy + fract(v_texCoord0) * u_textureRect0.zw', 'c * u_tintColor0'),
	'TextureGrayscale': ('', 'v_texCoord0', 'vec4(vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114))), c.a) * u_tintColor0'),
	'TextureLighting': ('uniform vec4 u_textureRect0;\n', 'u_textureRect0.xy + v_texCoord0 * u_textureRect0.zw', 'c * u_tintColor0'),
}

def make_shaders():
	write('Shaders/ColorShader.vsh', b'attribute vec2 a_position;\nuniform mat4 u_modelViewProjectionMatrix;\nvoid main() {\n\tgl_Position = u_modelViewProjectionMatrix * vec4(a_position, 0.0, 1.0);\n}\n')
	write('Shaders/ColorShader.fsh', b'precision mediump float;\nuniform vec4 u_tintColor0;\nvoid main() {\n\tgl_FragColor = u_tintColor0;\n}\n')
	for name, parts in SHADERS.items():
		write('Shaders/%sShader.vsh' % name, VSH.encode())
		write('Shaders/%sShader.fsh' % name, (FSH % parts).encode())

if __name__ == '__main__':
	shared = {'me': Atlas('Menu-Elements', 1024, 1024), 'fonts': Atlas('Fonts', 1024, 512)}
	make_shaders()
	make_sounds()
	make_menu(shared)
	make_main(shared)
	make_levels()
	make_shop_tablets()
	save(shared['me'], shared['fonts'])
