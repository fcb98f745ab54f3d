#!/usr/bin/env python3
"""Data binding, as Android's build does it, for aapt1 and the data-binding stand-in.

Run by build/android.sh from the project's root, before aapt. For each resource directory given,
it copies the resources into target/android/res; each layout with a <layout> root (a binding
layout) becomes a plain layout there: its root view, without the <data> block and the binding
attributes ("@{...}"), with the tags that ViewDataBinding.mapBindings reads ("layout/<name>_0" on
the root, "binding_<slot>" on each view that an expression sets or that holds an included binding
layout). Then it writes, under target/generated-sources/databinding, the binding classes that no
source file holds (the abstract <Name>Binding with the views and variables, and <Name>BindingImpl
with the slots and executeBindings), and androidx.databinding.DataBinderMapperImpl over every
binding layout.

Slots: the tagged views in layout order (the root is 0), then the included binding layouts, then
the views that have only an id; the public fields are the views with ids, in name order.
Variables are the names of the committed BR. Expressions: variables, imported classes' static
members, a.b (a's getter, null-safe), a.m(...), literals, @string/@color/@dimen, !, ==, !=, &&,
||, ?:. Attributes: android:text, visibility and other setters, the static @BindingAdapter
methods of the compiled sources, and on an include its binding's variables and its root's view
attributes. A committed <Name>BindingImpl is checked against the slots that its layout gives.
"""
import os
import re
import shutil
import sys
import xml.etree.ElementTree as ET

ANDROID = 'http://schemas.android.com/apk/res/android'
APP_R = 'uk.brinerix.template.R'
BR_FILE = 'src/main/java/uk/brinerix/template/BR.java'
BR_CLASS = 'uk.brinerix.template.BR'
DEFAULT_PACKAGE = 'uk.brinerix.template.databinding'
RES_OUT = 'target/android/res'
JAVA_OUT = 'target/generated-sources/databinding'
# Sources compiled into the app: committed binding classes and binding adapters are read there.
SOURCES = ['src/main/java', 'stubs/java']
# First-commit sources left out of the build: a binding class committed there must come into
# src/main/java before its layout comes into src/main/res.
PENDING_SOURCES = ['src/pending/java']

VIEW_PACKAGES = {'View': 'android.view', 'ViewGroup': 'android.view', 'ViewStub': 'android.view',
                 'SurfaceView': 'android.view', 'TextureView': 'android.view',
                 'WebView': 'android.webkit'}
JAVA_LANG = {'String', 'Boolean', 'Integer', 'Long', 'Double', 'Float', 'Object', 'CharSequence',
             'Short', 'Byte', 'Character'}
PRIMITIVES = {'boolean', 'int', 'long', 'float', 'double', 'short', 'byte', 'char'}
KOTLIN_PRIMITIVES = {'Boolean': 'boolean', 'Int': 'int', 'Long': 'long', 'Float': 'float',
                     'Double': 'double'}
# android: attributes that a setter with a primitive parameter takes.
PRIMITIVE_SETTERS = {'visibility': 'int', 'enabled': 'boolean', 'checked': 'boolean',
                     'selected': 'boolean', 'clickable': 'boolean', 'focusable': 'boolean',
                     'activated': 'boolean', 'alpha': 'float', 'textColor': 'int',
                     'progress': 'int', 'max': 'int'}
SETTER_NAMES = {'onClick': 'setOnClickListener', 'onLongClick': 'setOnLongClickListener'}


class BindingError(Exception):
    pass


def camel(name, upper=False):
    parts = [p for p in name.split('_') if p]
    text = parts[0] + ''.join(p[:1].upper() + p[1:] for p in parts[1:]) if parts else name
    return text[:1].upper() + text[1:] if upper else text


def local_name(tag):
    return tag.split('}', 1)[1] if tag.startswith('{') else tag


def namespace(tag):
    return tag[1:].split('}', 1)[0] if tag.startswith('{') else ''


def android(attr):
    return '{%s}%s' % (ANDROID, attr)


def ref_name(value, kind):
    """'@+id/foo' or '@id/foo' gives 'foo' for kind 'id'."""
    match = re.match(r'@\+?(?:[\w.]+:)?%s/(\w+)$' % kind, value or '')
    return match.group(1) if match else None


def java_string(text):
    return '"%s"' % text.replace('\\', '\\\\').replace('"', '\\"').replace('\n', '\\n')


# ---------------------------------------------------------------------------------------------
# Sources: BR, committed binding classes, binding adapters.

def read_br():
    with open(BR_FILE, encoding='utf-8') as f:
        return set(re.findall(r'public static final int (\w+) = \d+;', f.read()))


def find_sources(roots):
    found = {}
    for root in roots:
        for directory, _, files in os.walk(root):
            for name in files:
                if name.endswith(('.java', '.kt')):
                    path = os.path.join(directory, name)
                    qualified = os.path.relpath(path, root)[:-len(name.split('.')[-1]) - 1]
                    found[qualified.replace(os.sep, '.')] = path
    return found


_fields = {}
_sources = []


def is_field(type_, member):
    """Whether a variable's class reads member as a field, as data binding does for a Kotlin
    @JvmField property or a public Java field that has no getter."""
    if not type_ or (type_, member) in _fields:
        return _fields.get((type_, member), False)
    if not _sources:
        _sources.append(find_sources(SOURCES))
    path = _sources[0].get(type_.split('<')[0])
    found = False
    if path:
        text = open(path, encoding='utf-8').read()
        getter = 'get' + member[:1].upper() + member[1:]
        if path.endswith('.kt'):
            found = re.search(r'@JvmField\s+(?:\w+\s+)*va[rl]\s+%s\b' % member, text) is not None
        else:
            found = re.search(r'public\s+(?:final\s+)?[\w<>\[\],.? ]+\s+%s\s*[;=]' % member, text) is not None \
                and re.search(r'\b%s\s*\(' % getter, text) is None
    _fields[(type_, member)] = found
    return found


def strip_code(text):
    """Kotlin or Java text with comments and string contents blanked, same length."""
    out = []
    i, n = 0, len(text)
    while i < n:
        if text.startswith('//', i):
            j = text.find('\n', i)
            j = n if j < 0 else j
            out.append(' ' * (j - i))
            i = j
        elif text.startswith('/*', i):
            j = text.find('*/', i + 2)
            j = n if j < 0 else j + 2
            out.append(re.sub(r'[^\n]', ' ', text[i:j]))
            i = j
        elif text[i] == '"':
            j = i + 1
            while j < n and text[j] != '"' and text[j] != '\n':
                j += 2 if text[j] == '\\' else 1
            out.append('"' + ' ' * (min(j, n) - i - 1) + ('"' if j < n else ''))
            i = j + 1
        else:
            out.append(text[i])
            i += 1
    return ''.join(out)[:n]


def split_params(text):
    params, depth, current = [], 0, ''
    for c in text:
        if c in '<([':
            depth += 1
        elif c in '>)]':
            depth -= 1
        if c == ',' and depth == 0:
            params.append(current)
            current = ''
        else:
            current += c
    if current.strip():
        params.append(current)
    return [p.strip() for p in params]


def read_adapters(roots):
    """The static @BindingAdapter methods: their attributes (without namespace, and whether each
    is an android: one), whether all are required, the Java call and the value parameters' types."""
    adapters = []
    for root in roots:
        for directory, _, files in os.walk(root):
            for name in files:
                if name.endswith(('.kt', '.java')):
                    adapters.extend(file_adapters(os.path.join(directory, name)))
    return adapters


def file_adapters(path):
    with open(path, encoding='utf-8') as f:
        raw = f.read()
    if '@BindingAdapter' not in raw:
        return []
    code = strip_code(raw)
    kotlin = path.endswith('.kt')
    package = re.search(r'^\s*package\s+([\w.]+)', code, re.M)
    package = package.group(1) if package else ''
    file_class = os.path.basename(path).rsplit('.', 1)[0]
    if kotlin:
        jvm_name = re.search(r'@file:JvmName\("(\w+)"\)', raw)
        file_class = jvm_name.group(1) if jvm_name else file_class + 'Kt'
    # Scopes: (name, kind, depth) of each class, object and companion opened at a brace. A
    # declaration waits for its body's brace until a member declaration shows it has none.
    scopes, depth, parens, pending, result = [], 0, 0, None, []
    word = re.compile(r'[A-Za-z_]\w*')
    declaration = re.compile(r'(companion\s+object|object|class|interface)\b\s*(\w*)')
    i = 0
    while i < len(code):
        c = code[i]
        if (c.isalpha() or c == '_') and (i == 0 or not (code[i - 1].isalnum() or code[i - 1] in '_.@')):
            match = declaration.match(code, i)
            if match and not (kotlin and code[i:].startswith('class') and code[max(0, i - 2):i] == '::'):
                kind = 'companion' if match.group(1).startswith('companion') else match.group(1)
                name = match.group(2) if kind != 'companion' or match.group(2) else 'Companion'
                pending = (name, kind)
                i = match.end()
                continue
            token = word.match(code, i).group(0)
            if pending and parens == 0 and token in ('fun', 'val', 'var', 'init', 'constructor'):
                pending = None
            i += len(token)
            continue
        if c == '(':
            parens += 1
        elif c == ')':
            parens -= 1
        elif c == '{':
            depth += 1
            if pending and parens == 0:
                scopes.append((pending[0], pending[1], depth))
                pending = None
        elif c == '}':
            pending = None
            if scopes and scopes[-1][2] == depth:
                scopes.pop()
            depth -= 1
        if code.startswith('@BindingAdapter', i):
            start = code.index('(', i)
            end = matching(code, start)
            attrs = re.findall(r'"([^"]*)"', raw[start:end])
            require_all = not re.search(r'requireAll\s*=\s*false', raw[start:end])
            if kotlin:
                fun = re.compile(r'\bfun\s+(\w+)\s*\(').search(code, end)
            else:
                fun = re.compile(r'\b(\w+)\s*\(').search(code, re.compile(r'\bstatic\b').search(code, end).end())
            between = code[end:fun.start()]
            static = '@JvmStatic' in between or not kotlin
            params = split_params(code[fun.end():matching(code, fun.end() - 1)])
            types = []
            for param in params:
                if kotlin:
                    type_ = param.split(':', 1)[1].split('=')[0].strip() if ':' in param else 'Any'
                    type_ = KOTLIN_PRIMITIVES.get(type_, type_)
                else:
                    type_ = re.sub(r'@\w+(\([^)]*\))?\s*', '', param).rsplit(None, 1)[0]
                types.append(type_)
            classes = list(scopes)
            owner = '.'.join(s[0] for s in classes if s[1] != 'companion')
            if not classes:
                target = '%s.%s' % (package, file_class)
            elif classes[-1][1] == 'companion':
                target = '%s.%s' % (package, owner) if static else '%s.%s.%s' % (package, owner, classes[-1][0])
            elif classes[-1][1] == 'object':
                target = '%s.%s' % (package, owner) if static else '%s.%s.INSTANCE' % (package, owner)
            else:
                target = '%s.%s' % (package, owner)
            # An adapter's attribute is the android: one only when it says so.
            result.append({'attrs': [a.split(':')[-1] for a in attrs], 'all': require_all,
                           'android': [a.startswith('android:') for a in attrs],
                           'call': '%s.%s' % (target.lstrip('.'), fun.group(1)),
                           'types': types[1:], 'where': path})
            i = end + 1
            continue
        i += 1
    return result


def matching(code, start):
    """Index of the bracket closing the one at start."""
    pairs = {'(': ')', '[': ']', '{': '}'}
    close, depth = pairs[code[start]], 0
    for i in range(start, len(code)):
        if code[i] == code[start]:
            depth += 1
        elif code[i] == close:
            depth -= 1
            if depth == 0:
                return i
    raise BindingError('unbalanced brackets')


# ---------------------------------------------------------------------------------------------
# Expressions.

TOKEN = re.compile(r'\s*(?:(?P<num>\d+(?:\.\d+)?[LlFfDd]?)|(?P<str>`[^`]*`|\'[^\']*\'|"[^"]*")'
                   r'|(?P<res>@(?:string|color|dimen|integer|bool|drawable)/\w+)'
                   r'|(?P<op>==|!=|&&|\|\||<=|>=|[!?:().,<>+\-])|(?P<name>[A-Za-z_]\w*))')


class Expr:
    """A parsed expression: its Java text, the variables it reads and whether it is primitive."""

    def __init__(self, java, variables=(), primitive=None, type_=None):
        self.java = java
        self.variables = set(variables)
        self.primitive = primitive
        self.type_ = type_


class Parser:
    def __init__(self, text, layout, temps):
        self.layout = layout
        self.tokens, pos = [], 0
        text = text.strip()
        while pos < len(text):
            match = TOKEN.match(text, pos)
            if not match or match.end() == pos:
                raise BindingError('cannot read "%s" at "%s"' % (text, text[pos:]))
            kind = match.lastgroup
            self.tokens.append((kind, match.group(kind)))
            pos = match.end()
        self.pos = 0
        # Temporaries of all the expressions on one view, so that their names differ.
        self.temps = temps

    def peek(self, value=None):
        if self.pos >= len(self.tokens):
            return None
        token = self.tokens[self.pos]
        return token if value is None or token[1] == value else None

    def take(self, value=None):
        token = self.peek(value)
        if token is None:
            raise BindingError('expected %s in %s' % (value or 'more', self.tokens))
        self.pos += 1
        return token

    def parse(self):
        self.mine = []
        expr = self.ternary()
        if self.pos != len(self.tokens):
            raise BindingError('unexpected %s' % (self.tokens[self.pos:],))
        return expr

    def temp(self, java):
        name = 'value%d' % (len(self.temps) + 1)
        self.temps.append('var %s = %s;' % (name, java))
        self.mine.append(self.temps[-1])
        return name

    def ternary(self):
        cond = self.binary(0)
        if self.peek('?'):
            self.take('?')
            yes = self.ternary()
            self.take(':')
            no = self.ternary()
            prim = yes.primitive if yes.primitive == no.primitive else None
            return Expr('(%s ? %s : %s)' % (boolean(cond), yes.java, no.java),
                        cond.variables | yes.variables | no.variables, prim)
        return cond

    LEVELS = [('||',), ('&&',), ('==', '!='), ('<', '>', '<=', '>='), ('+', '-')]

    def binary(self, level):
        if level == len(self.LEVELS):
            return self.unary()
        left = self.binary(level + 1)
        while self.peek() and self.peek()[0] == 'op' and self.peek()[1] in self.LEVELS[level]:
            op = self.take()[1]
            right = self.binary(level + 1)
            if op in ('||', '&&'):
                left = Expr('(%s %s %s)' % (boolean(left), op, boolean(right)),
                            left.variables | right.variables, 'boolean')
            elif op in ('==', '!=') and 'null' in (left.java, right.java):
                left = Expr('(%s %s %s)' % (left.java, op, right.java),
                            left.variables | right.variables, 'boolean')
            elif op in ('==', '!='):
                left = Expr('(%sjava.util.Objects.equals(%s, %s))' % ('!' if op == '!=' else '', left.java, right.java),
                            left.variables | right.variables, 'boolean')
            elif op == '+':
                left = Expr('(%s + %s)' % (left.java, right.java), left.variables | right.variables, None)
            else:
                left = Expr('(%s %s %s)' % (unbox(left), op, unbox(right)),
                            left.variables | right.variables, 'boolean' if op != '-' else None)
        return left

    def unary(self):
        if self.peek('!'):
            self.take('!')
            inner = self.unary()
            return Expr('!%s' % boolean(inner), inner.variables, 'boolean')
        if self.peek('-'):
            self.take('-')
            inner = self.unary()
            return Expr('-%s' % unbox(inner), inner.variables, inner.primitive)
        return self.postfix()

    def postfix(self):
        expr, static = self.primary()
        while self.peek('.'):
            self.take('.')
            member = self.take()[1]
            if self.peek('('):
                args = self.arguments()
                call = '%s(%s)' % (member, ', '.join(a.java for a in args))
                variables = expr.variables.union(*[a.variables for a in args])
                if static:
                    expr = Expr('%s.%s' % (expr.java, call), variables)
                else:
                    holder = self.temp(expr.java)
                    expr = Expr(self.temp('%s != null ? %s.%s : null' % (holder, holder, call)), variables)
            elif static:
                expr = Expr('%s.%s' % (expr.java, member), expr.variables,
                            'int' if member.isupper() else None)
            elif is_field(expr.type_, member):
                holder = self.temp(expr.java)
                expr = Expr(self.temp('%s != null ? %s.%s : null' % (holder, holder, member)),
                            expr.variables)
            else:
                getter = member if re.match(r'is[A-Z]', member) else 'get' + member[:1].upper() + member[1:]
                holder = self.temp(expr.java)
                expr = Expr(self.temp('%s != null ? %s.%s() : null' % (holder, holder, getter)),
                            expr.variables)
            static = False
        return expr

    def arguments(self):
        self.take('(')
        args = []
        while not self.peek(')'):
            args.append(self.ternary())
            if self.peek(','):
                self.take(',')
        self.take(')')
        return args

    def primary(self):
        kind, value = self.take()
        if kind == 'num':
            return Expr(value, (), 'double' if '.' in value else 'int'), False
        if kind == 'str':
            return Expr(java_string(value[1:-1])), False
        if kind == 'res':
            res_kind, res_name = value[1:].split('/')
            self.layout.resources.add((res_kind, res_name))
            ref = '%s.%s.%s' % (APP_R, res_kind, res_name)
            java = {'string': 'getRoot().getResources().getString(%s)',
                    'color': 'getColorFromResource(getRoot(), %s)',
                    'dimen': 'getRoot().getResources().getDimension(%s)',
                    'integer': 'getRoot().getResources().getInteger(%s)',
                    'bool': 'getRoot().getResources().getBoolean(%s)',
                    'drawable': 'androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), %s)'}
            prim = {'color': 'int', 'dimen': 'float', 'integer': 'int', 'bool': 'boolean'}
            return Expr(java[res_kind] % ref, (), prim.get(res_kind)), False
        if kind == 'op' and value == '(':
            inner = self.ternary()
            self.take(')')
            return Expr('(%s)' % inner.java, inner.variables, inner.primitive), False
        if kind == 'name':
            if value in ('true', 'false'):
                return Expr(value, (), 'boolean'), False
            if value == 'null':
                return Expr('null'), False
            variable = self.layout.variable(value)
            if variable:
                prim = variable['type'] if variable['type'] in PRIMITIVES else None
                return Expr(variable['local'], [value], prim, variable['type']), False
            if value in self.layout.imports:
                return Expr(self.layout.imports[value]), True
            raise BindingError('%s is neither a variable nor an imported class' % value)
        raise BindingError('unexpected %s' % value)


def boolean(expr):
    return expr.java if expr.primitive == 'boolean' else \
        'androidx.databinding.ViewDataBinding.safeUnbox(%s)' % expr.java


def unbox(expr):
    return expr.java if expr.primitive else \
        'androidx.databinding.ViewDataBinding.safeUnbox(%s)' % expr.java


def as_type(expr, type_):
    """The expression as an argument of the given Java type."""
    if type_ in PRIMITIVES and expr.primitive != type_:
        if type_ == 'boolean':
            return boolean(expr)
        if expr.primitive:
            return '(%s) %s' % (type_, expr.java)
        return 'androidx.databinding.ViewDataBinding.safeUnbox(%s)' % expr.java
    return expr.java


# ---------------------------------------------------------------------------------------------
# Layouts.

class Target:
    """A view, or an included binding layout, that the binding keeps in a slot."""

    def __init__(self, element, parent):
        self.element = element
        self.parent = parent
        self.tag = local_name(element.tag)
        self.id = ref_name(element.get(android('id')), 'id')
        self.attrs = []  # (namespace, attribute, expression text)
        self.include = None  # the included layout's name
        self.binding_include = False
        self.tagged = False
        self.slot = None
        self.includes = []  # binding includes right under this view

    def field(self):
        return camel(self.id) if self.id else 'mboundView%d' % self.slot


class Layout:
    def __init__(self, name, folder, path):
        self.name = name
        self.folder = folder
        self.path = path
        self.variables = []
        self.imports = {}
        self.resources = set()
        self.package = DEFAULT_PACKAGE
        self.class_name = camel(name, True) + 'Binding'
        self.targets = []

    def qualified(self):
        return '%s.%s' % (self.package, self.class_name)

    def variable(self, name):
        for variable in self.variables:
            if variable['name'] == name:
                return variable
        return None

    def resolve(self, type_):
        def one(match):
            word = match.group(0)
            head = word.split('.')[0]
            if head in self.imports:
                return self.imports[head] + word[len(head):]
            if word in JAVA_LANG:
                return 'java.lang.' + word
            return word
        return re.sub(r'[A-Za-z_][\w.]*', one, type_)


def read_layout(path, folder, br):
    tree = ET.parse(path)
    root = tree.getroot()
    if root.tag != 'layout':
        return None, tree
    name = os.path.basename(path)[:-4]
    layout = Layout(name, folder, path)
    views = [child for child in root if child.tag != 'data']
    if len(views) != 1:
        raise BindingError('%s: a binding layout holds one root view' % path)
    data = root.find('data')
    if data is not None:
        custom = data.get('class')
        if custom:
            if '.' in custom:
                layout.package, layout.class_name = custom.rsplit('.', 1)
            else:
                layout.class_name = custom
        for item in data:
            if item.tag == 'import':
                type_ = item.get('type')
                layout.imports[item.get('alias') or type_.rsplit('.', 1)[-1]] = type_
        for item in data:
            if item.tag == 'variable':
                var_name = item.get('name')
                if var_name not in br:
                    raise BindingError('%s: variable %s is not a name of BR' % (path, var_name))
                type_ = layout.resolve(item.get('type'))
                layout.variables.append({'name': var_name, 'type': type_,
                                         'accessor': camel(var_name, True),
                                         'local': camel(var_name), 'used': False, 'bit': None})
    layout.root_view = views[0]
    return layout, tree


def analyse(layout, binding_names, plain_roots):
    targets = []

    def walk(element, parent):
        target = Target(element, parent)
        targets.append(target)
        if target.tag == 'include':
            target.include = ref_name(element.get('layout'), 'layout')
            target.binding_include = target.include in binding_names
        for attr, value in list(element.attrib.items()):
            stripped = value.strip()
            if stripped.startswith('@{') or stripped.startswith('@={'):
                if not stripped.endswith('}'):
                    raise BindingError('%s: bad expression %s' % (layout.path, value))
                text = stripped[stripped.index('{') + 1:-1]
                target.attrs.append((namespace(attr), local_name(attr), text))
                del element.attrib[attr]
        for child in list(element):
            walk(child, target)

    walk(layout.root_view, None)
    root = targets[0]
    if root.tag in ('include', 'merge'):
        raise BindingError('%s: the root of a binding layout must be a view' % layout.path)
    for target in targets:
        if target.binding_include:
            if target.parent is None:
                raise BindingError('%s: an include must sit in a view' % layout.path)
            target.parent.tagged = True
            target.parent.includes.append(target)
        elif target.attrs and target.include:
            raise BindingError('%s: %s is not a binding layout' % (layout.path, target.include))
        elif target.attrs or target is root:
            target.tagged = True
    slot = 0
    for group in ([t for t in targets if t.tagged],
                  [t for t in targets if t.binding_include],
                  [t for t in targets if not t.tagged and not t.binding_include and t.id]):
        for target in group:
            target.slot = slot
            slot += 1
    layout.targets = [t for t in targets if t.slot is not None]
    layout.slots = slot
    ids = {}
    for target in layout.targets:
        if target.id:
            if target.id in ids:
                raise BindingError('%s: id %s is used twice' % (layout.path, target.id))
            ids[target.id] = target
        target.type = view_type(target, binding_names, plain_roots)
        if target.tagged:
            existing = target.element.get(android('tag'))
            if existing:
                raise BindingError('%s: a bound view keeps no tag of its own (%s)' % (layout.path, existing))
            value = '%s/%s_0' % (layout.folder, layout.name) if target is root else 'binding_%d' % target.slot
            target.element.set(android('tag'), value)


def view_type(target, binding_names, plain_roots):
    if target.binding_include:
        return binding_names[target.include]
    if target.tag == 'include':
        return plain_roots.get(target.include, 'android.view.View')
    tag = target.tag
    if tag == 'view':
        tag = target.element.get('class')
    if tag in ('fragment', 'FragmentContainerView'):
        return 'android.view.View'
    if '.' in tag:
        return tag
    return '%s.%s' % (VIEW_PACKAGES.get(tag, 'android.widget'), tag)


# ---------------------------------------------------------------------------------------------
# Java.

def write_base(layout, out):
    fields = sorted([t for t in layout.targets if t.id], key=lambda t: t.field())
    name = layout.class_name
    lines = ['package %s;' % layout.package, '',
             'import android.view.LayoutInflater;', 'import android.view.View;',
             'import android.view.ViewGroup;', '',
             'import androidx.annotation.NonNull;', 'import androidx.annotation.Nullable;',
             'import androidx.databinding.Bindable;', 'import androidx.databinding.DataBindingUtil;',
             'import androidx.databinding.ViewDataBinding;', '',
             '/**', ' * Binding for the %s layout (written by build/databinding.py).' % layout.name,
             ' */',
             'public abstract class %s extends ViewDataBinding {' % name]
    for target in fields:
        lines += ['  @NonNull', '  public final %s %s;' % (target.type, target.field()), '']
    for variable in layout.variables:
        lines += ['  @Bindable', '  protected %s m%s;' % (variable['type'], variable['accessor']), '']
    params = ''.join(',\n      %s %s' % (t.type, t.field()) for t in fields)
    lines += ['  protected %s(Object _bindingComponent, View _root, int _localFieldCount%s) {' % (name, params),
              '    super(_bindingComponent, _root, _localFieldCount);']
    lines += ['    this.%s = %s;' % (t.field(), t.field()) for t in fields]
    lines += ['  }', '']
    for variable in layout.variables:
        nullable = '' if variable['type'] in PRIMITIVES else '@Nullable '
        lines += ['  public abstract void set%s(%s%s %s);' % (variable['accessor'], nullable, variable['type'], variable['local']), '']
        if nullable:
            lines.append('  @Nullable')
        lines += ['  public %s get%s() {' % (variable['type'], variable['accessor']),
                  '    return m%s;' % variable['accessor'], '  }', '']
    layout_ref = '%s.layout.%s' % (APP_R, layout.name)
    lines += [
        '  @NonNull',
        '  public static %s inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,' % name,
        '      boolean attachToRoot) {',
        '    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());',
        '  }', '',
        '  @NonNull',
        '  @Deprecated',
        '  public static %s inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,' % name,
        '      boolean attachToRoot, @Nullable Object component) {',
        '    return ViewDataBinding.<%s>inflateInternal(inflater, %s, root, attachToRoot, component);' % (name, layout_ref),
        '  }', '',
        '  @NonNull',
        '  public static %s inflate(@NonNull LayoutInflater inflater) {' % name,
        '    return inflate(inflater, DataBindingUtil.getDefaultComponent());',
        '  }', '',
        '  @NonNull',
        '  @Deprecated',
        '  public static %s inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {' % name,
        '    return ViewDataBinding.<%s>inflateInternal(inflater, %s, null, false, component);' % (name, layout_ref),
        '  }', '',
        '  @NonNull',
        '  public static %s bind(@NonNull View view) {' % name,
        '    return bind(view, DataBindingUtil.getDefaultComponent());',
        '  }', '',
        '  @NonNull',
        '  @Deprecated',
        '  public static %s bind(@NonNull View view, @Nullable Object component) {' % name,
        '    return (%s) bind(component, view, %s);' % (name, layout_ref),
        '  }',
        '}', '']
    write_java(out, layout.package, name, lines)


def write_impl(layout, out, layouts, adapters):
    name = layout.class_name + 'Impl'
    includes = [t for t in layout.targets if t.binding_include]
    id_only = [t for t in layout.targets if not t.tagged and not t.binding_include]
    tagged = [t for t in layout.targets if t.tagged]
    bindings = plan_bindings(layout, layouts, adapters)
    bit = len(includes)
    for variable in layout.variables:
        if variable['used']:
            variable['bit'] = bit
            bit += 1
    full = bit
    if full > 62:
        raise BindingError('%s: too many variables' % layout.path)
    lines = ['package %s;' % layout.package, '',
             'import android.util.SparseIntArray;', 'import android.view.View;', '',
             'import androidx.annotation.NonNull;', 'import androidx.annotation.Nullable;',
             'import androidx.databinding.DataBindingComponent;',
             'import androidx.databinding.ViewDataBinding;', '',
             '/**',
             ' * The %s layout\'s binding over its views (written by build/databinding.py). Dirty' % layout.name,
             ' * bits: one per included binding, one per variable that an expression reads, and 0x%xL' % (1 << full),
             ' * for all.',
             ' */',
             'public class %s extends %s {' % (name, layout.class_name), '',
             '  @Nullable', '  private static final ViewDataBinding.IncludedLayouts sIncludes;',
             '  @Nullable', '  private static final SparseIntArray sViewsWithIds;', '',
             '  static {']
    if includes:
        lines.append('    sIncludes = new ViewDataBinding.IncludedLayouts(%d);' % layout.slots)
        for parent in tagged:
            if parent.includes:
                lines += ['    sIncludes.setIncludes(%d,' % parent.slot,
                          '        new String[] {%s},' % ', '.join(java_string(t.include) for t in parent.includes),
                          '        new int[] {%s},' % ', '.join(str(t.slot) for t in parent.includes),
                          '        new int[] {%s});' % ', '.join('%s.layout.%s' % (APP_R, t.include) for t in parent.includes)]
    else:
        lines.append('    sIncludes = null;')
    if id_only:
        lines.append('    sViewsWithIds = new SparseIntArray();')
        lines += ['    sViewsWithIds.put(%s.id.%s, %d);' % (APP_R, t.id, t.slot) for t in id_only]
    else:
        lines.append('    sViewsWithIds = null;')
    lines += ['  }', '']
    private = [t for t in layout.targets if not t.id]
    for target in private:
        lines += ['  @NonNull', '  private final %s %s;' % (target.type, target.field())]
    lines += ['',
              '  public %s(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {' % name,
              '    this(bindingComponent, root, mapBindings(bindingComponent, root, %d, sIncludes, sViewsWithIds));' % layout.slots,
              '  }', '',
              '  private %s(DataBindingComponent bindingComponent, View root, Object[] bindings) {' % name]
    fields = sorted([t for t in layout.targets if t.id], key=lambda t: t.field())
    args = ''.join('\n        , (%s) bindings[%d]' % (t.type, t.slot) for t in fields)
    lines.append('    super(bindingComponent, root, %d%s);' % (len(includes), args))
    for target in private:
        lines.append('    this.%s = (%s) bindings[%d];' % (target.field(), target.type, target.slot))
    for target in includes:
        lines.append('    setContainedBinding(this.%s);' % target.field())
    for target in tagged:
        lines.append('    this.%s.setTag(null);' % target.field())
    lines += ['    setRootTag(root);', '    invalidateAll();', '  }', '',
              '  @Override', '  public void invalidateAll() {',
              '    synchronized(this) {', '      mDirtyFlags = 0x%xL;' % (1 << full), '    }']
    lines += ['    %s.invalidateAll();' % t.field() for t in includes]
    lines += ['    requestRebind();', '  }', '',
              '  @Override', '  public boolean hasPendingBindings() {',
              '    synchronized(this) {', '      if (mDirtyFlags != 0) {', '        return true;',
              '      }', '    }']
    for target in includes:
        lines += ['    if (%s.hasPendingBindings()) {' % target.field(), '      return true;', '    }']
    lines += ['    return false;', '  }', '',
              '  @Override', '  public boolean setVariable(int variableId, @Nullable Object variable) {']
    keyword = 'if'
    for variable in layout.variables:
        boxed = {'boolean': 'Boolean', 'int': 'Integer', 'long': 'Long', 'float': 'Float',
                 'double': 'Double'}.get(variable['type'])
        value = '(%s) variable' % (boxed or erasure(variable['type']))
        if boxed:
            value = 'androidx.databinding.ViewDataBinding.safeUnbox(%s)' % value
        lines += ['    %s (%s.%s == variableId) {' % (keyword, BR_CLASS, variable['name']),
                  '      set%s(%s);' % (variable['accessor'], value),
                  '      return true;', '    }']
        keyword = 'else if'
    lines += ['    return false;', '  }', '']
    for variable in layout.variables:
        nullable = '' if variable['type'] in PRIMITIVES else '@Nullable '
        lines += ['  @Override',
                  '  public void set%s(%s%s %s) {' % (variable['accessor'], nullable, variable['type'], variable['local']),
                  '    this.m%s = %s;' % (variable['accessor'], variable['local'])]
        if variable['used']:
            lines += ['    synchronized(this) {', '      mDirtyFlags |= 0x%xL;' % (1 << variable['bit']),
                      '    }', '    notifyPropertyChanged(%s.%s);' % (BR_CLASS, variable['name']),
                      '    super.requestRebind();']
        lines += ['  }', '']
    if includes:
        lines += ['  @Override',
                  '  public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {',
                  '    super.setLifecycleOwner(lifecycleOwner);']
        lines += ['    %s.setLifecycleOwner(lifecycleOwner);' % t.field() for t in includes]
        lines += ['  }', '']
    lines += ['  @Override', '  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {']
    if includes:
        lines.append('    if (fieldId == 0 && localFieldId >= 0 && localFieldId < %d) {' % len(includes))
        lines += ['      synchronized(this) {', '        mDirtyFlags |= 1L << localFieldId;', '      }',
                  '      return true;', '    }']
    lines += ['    return false;', '  }', '',
              '  @Override', '  protected void executeBindings() {', '    long dirtyFlags = 0;',
              '    synchronized(this) {', '      dirtyFlags = mDirtyFlags;', '      mDirtyFlags = 0;', '    }']
    for variable in layout.variables:
        if variable['used']:
            lines.append('    %s %s = m%s;' % (variable['type'], variable['local'], variable['accessor']))
    for mask, temps, statement in bindings:
        bits = 1 << full
        for var_name in mask:
            bits |= 1 << layout.variable(var_name)['bit']
        lines.append('    if ((dirtyFlags & 0x%xL) != 0) {' % bits)
        lines += ['      %s' % t for t in temps]
        lines += ['      %s' % statement, '    }']
    lines += ['    executeBindingsOn(%s);' % t.field() for t in includes]
    lines += ['  }', '', '  private long mDirtyFlags = 0xffffffffffffffffL;', '}', '']
    write_java(out, layout.package, name, lines)


def erasure(type_):
    return re.sub(r'<.*>', '', type_)


def plan_bindings(layout, layouts, adapters):
    """(variables read, temporaries, statement) for each binding attribute of the layout."""
    result = []
    for target in layout.targets:
        if not target.attrs:
            continue
        view = 'this.%s' % target.field()
        parsed, all_temps = [], []
        for ns, attr, text in target.attrs:
            parser = Parser(text, layout, all_temps)
            expr = parser.parse()
            for var_name in expr.variables:
                layout.variable(var_name)['used'] = True
            parsed.append((ns, attr, expr, parser.mine))
        if target.binding_include:
            included = layouts[target.include]
            for ns, attr, expr, temps in parsed:
                if ns == ANDROID:
                    # A view attribute of the include applies to the included layout's root.
                    setter = 'set' + attr[:1].upper() + attr[1:]
                    type_ = PRIMITIVE_SETTERS.get(attr)
                    result.append((expr.variables, temps, '%s.getRoot().%s(%s);' % (
                        view, setter, as_type(expr, type_) if type_ else expr.java)))
                    continue
                variable = included.variable(attr) or included.variable(camel(attr))
                if not variable:
                    raise BindingError('%s: %s has no variable %s' % (layout.path, target.include, attr))
                result.append((expr.variables, temps, '%s.set%s(%s);' % (
                    view, variable['accessor'], as_type(expr, variable['type']))))
            continue
        remaining = list(parsed)
        # Binding adapters, those that take the most of the view's attributes first.
        for adapter in sorted(adapters, key=lambda a: -len(a['attrs'])):
            names = [(p[0] == ANDROID, p[1]) for p in remaining]
            present = [a for a in zip(adapter['android'], adapter['attrs']) if a in names]
            if not present or adapter['all'] and len(present) != len(adapter['attrs']):
                continue
            args, variables, temps = [], set(), []
            for is_android, attr, type_ in zip(adapter['android'], adapter['attrs'], adapter['types']):
                found = [p for p in remaining if p[1] == attr and (p[0] == ANDROID) == is_android]
                if found:
                    _, _, expr, expr_temps = found[0]
                    args.append(as_type(expr, type_))
                    variables |= expr.variables
                    temps += expr_temps
                else:
                    args.append({'boolean': 'false', 'int': '0', 'long': '0L', 'float': '0f',
                                 'double': '0d'}.get(type_, 'null'))
            taken = list(zip(adapter['android'], adapter['attrs']))
            remaining = [p for p in remaining if ((p[0] == ANDROID), p[1]) not in taken]
            result.append((variables, temps, '%s(%s);' % (adapter['call'], ', '.join([view] + args))))
        for ns, attr, expr, temps in remaining:
            if ns == ANDROID and attr == 'text':
                statement = 'androidx.databinding.adapters.TextViewBindingAdapter.setText(%s, %s);' % (view, expr.java)
            else:
                setter = SETTER_NAMES.get(attr, 'set' + attr[:1].upper() + attr[1:])
                type_ = PRIMITIVE_SETTERS.get(attr) if ns == ANDROID else None
                statement = '%s.%s(%s);' % (view, setter, as_type(expr, type_) if type_ else expr.java)
            result.append((expr.variables, temps, statement))
    return result


def write_mapper(layouts, out):
    lines = ['package androidx.databinding;', '', 'import android.view.View;', '',
             '/**',
             ' * The binding class of each binding layout (written by build/databinding.py).',
             ' */',
             'public class DataBinderMapperImpl extends DataBinderMapper {', '',
             '  @Override',
             '  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {',
             '    Object tag = view.getTag();']
    for layout in sorted(layouts.values(), key=lambda l: l.name):
        tag = '%s/%s_0' % (layout.folder, layout.name)
        lines += ['    if (layoutId == %s.layout.%s) {' % (APP_R, layout.name),
                  '      if (!%s.equals(tag)) {' % java_string(tag),
                  '        throw new IllegalArgumentException("The tag for %s is invalid. Received: " + tag);' % layout.name,
                  '      }',
                  '      return new %sImpl(component, view);' % layout.qualified(), '    }']
    lines += ['    return null;', '  }', '', '  @Override', '  public int getLayoutId(String tag) {',
              '    if (tag == null) {', '      return 0;', '    }', '    switch (tag) {']
    for layout in sorted(layouts.values(), key=lambda l: l.name):
        lines += ['      case %s:' % java_string('%s/%s_0' % (layout.folder, layout.name)),
                  '        return %s.layout.%s;' % (APP_R, layout.name)]
    lines += ['      default:', '        return 0;', '    }', '  }', '}', '']
    write_java(out, 'androidx.databinding', 'DataBinderMapperImpl', lines)


def write_java(out, package, name, lines):
    directory = os.path.join(out, package.replace('.', os.sep))
    os.makedirs(directory, exist_ok=True)
    with open(os.path.join(directory, name + '.java'), 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines))


def check_committed_impl(layout, path):
    """The committed Impl's slots must be those this layout gives."""
    with open(path, encoding='utf-8') as f:
        text = f.read()
    count = re.search(r'mapBindings\([^,]+,\s*root,\s*(\d+)', text)
    if count and int(count.group(1)) != layout.slots:
        raise BindingError('%s: %d slots, %s maps %s' % (layout.path, layout.slots, path, count.group(1)))
    by_slot = {t.slot: t for t in layout.targets}
    for type_, slot in re.findall(r'\(([\w.]+)\)\s*bindings\[(\d+)\]', text):
        target = by_slot.get(int(slot))
        if not target or target.type.rsplit('.', 1)[-1] != type_.rsplit('.', 1)[-1]:
            raise BindingError('%s: slot %s is %s, %s casts it to %s' % (
                layout.path, slot, target.type if target else 'missing', path, type_))


def register_namespaces(path):
    for _, (prefix, uri) in ET.iterparse(path, events=['start-ns']):
        if prefix and not re.match(r'ns\d+$', prefix):
            ET.register_namespace(prefix, uri)


def main():
    res_dirs = sys.argv[1:] or ['src/main/res']
    br = read_br()
    if os.path.isdir(RES_OUT):
        shutil.rmtree(RES_OUT)
    if os.path.isdir(JAVA_OUT):
        shutil.rmtree(JAVA_OUT)
    layouts, trees, plain_roots = {}, {}, {}
    for res in res_dirs:
        for directory, _, files in os.walk(res):
            rel = os.path.relpath(directory, res)
            for file_name in sorted(files):
                source = os.path.join(directory, file_name)
                target = os.path.join(RES_OUT, rel, file_name)
                folder = rel.split(os.sep)[0]
                layout = None
                if folder.startswith('layout') and file_name.endswith('.xml'):
                    layout, tree = read_layout(source, folder, br)
                    if layout:
                        if layout.name in layouts:
                            raise BindingError('%s: one binding layout per name (%s)' % (source, layouts[layout.name].path))
                        layouts[layout.name] = layout
                        trees[layout.name] = (tree, target)
                    else:
                        root_tag = tree.getroot().tag
                        if root_tag not in ('merge',):
                            plain_roots[file_name[:-4]] = view_type(Target(tree.getroot(), None), {}, {})
                if not layout:
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    shutil.copyfile(source, target)
    binding_names = {name: layout.qualified() for name, layout in layouts.items()}
    committed = find_sources(SOURCES)
    pending = find_sources(PENDING_SOURCES)
    adapters = read_adapters(SOURCES)
    for name, layout in sorted(layouts.items()):
        analyse(layout, binding_names, plain_roots)
        tree, target = trees[name]
        register_namespaces(layout.path)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        ET.ElementTree(layout.root_view).write(target, encoding='utf-8', xml_declaration=True)
    for name, layout in sorted(layouts.items()):
        for cls in (layout.qualified(), layout.qualified() + 'Impl'):
            if cls in pending and cls not in committed:
                raise BindingError('%s: %s is committed in %s; move it into the build first'
                                   % (layout.path, cls, pending[cls]))
        if layout.qualified() not in committed:
            write_base(layout, JAVA_OUT)
        if layout.qualified() + 'Impl' in committed:
            check_committed_impl(layout, committed[layout.qualified() + 'Impl'])
        else:
            write_impl(layout, JAVA_OUT, layouts, adapters)
    write_mapper(layouts, JAVA_OUT)


if __name__ == '__main__':
    try:
        main()
    except (BindingError, ET.ParseError) as error:
        sys.stderr.write('databinding: %s\n' % error)
        sys.exit(1)
