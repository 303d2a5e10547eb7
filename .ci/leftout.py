#!/usr/bin/env python3
"""Works out the build's left-out list to a fixpoint and writes it into pom.xml and README.md.

Every src/main/java and stubs/src/main/java file is a candidate (the numbered part folders hold only
the other copies of classes, out of the build).
javac (JDK 25) compiles the candidates; each file with an error is left out with its first error as
the reason, and the rest is compiled again, until it compiles clean.
Usage (from the project root): python3 .ci/leftout.py
"""
import collections, os, re, subprocess, sys

JAVAC = os.environ.get('JAVA_HOME', '/usr/lib/jvm/temurin-25-jdk-amd64') + '/bin/javac'
root = os.getcwd()
pom = open('pom.xml').read()


def block(text, name):
    m = re.search(r'(<!-- %s-BEGIN -->\n)(.*?)(<!-- %s-END -->)' % (name, name), text, re.S)
    return m


subprocess.run(['mvn', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=target/cp.txt'], check=True)
cp = open('target/cp.txt').read().strip()
files = sorted(os.path.join(d, f)[len(root) + 1:] for part in ('', 'stubs')
               for d, _, fs in os.walk(os.path.join(root, part, 'src/main/java')) for f in fs if f.endswith('.java'))
left = {}
while True:
    todo = [f for f in files if f not in left]
    with open('target/sources.txt', 'w') as fh:
        fh.write('\n'.join(todo))
    r = subprocess.run([JAVAC, '-d', 'target/leftout-classes', '-cp', cp, '-proc:none', '-nowarn', '-XDshould-stop.ifError=FLOW', '-encoding', 'UTF-8',
                        '--release', '21', '-Xmaxerrs', '1000000', '@target/sources.txt'], capture_output=True, text=True)
    lines = r.stderr.splitlines()
    errs = {}
    for i, l in enumerate(lines):
        m = re.match(r'^(\S+\.java):\d+: error: (.*)$', l)
        if m and m.group(1) not in errs:
            msg = m.group(2)
            sym = [s.strip() for s in lines[i + 1:i + 5] if s.strip().startswith('symbol:')]
            if sym:
                msg += ' (' + re.sub(r'\s+', ' ', sym[0]) + ')'
            errs[os.path.relpath(m.group(1))] = msg
    print(f'{len(todo)} files, {len(errs)} with errors', flush=True)
    if not errs:
        if r.returncode:
            sys.exit(r.stderr)
        break
    left.update(errs)

esc = lambda s: s.replace('--', '- -').replace('<', '&lt;').replace('>', '&gt;')
body = ''.join(f'            <exclude>{f}</exclude>\n' for f in sorted(left))
m = block(pom, 'LEFTOUT')
pom = pom[:m.start(2)] + body + '            ' + pom[m.start(3):]
open('pom.xml', 'w').write(pom)

readme = open('README.md').read()
m = block(readme, 'LEFTOUT')
out = []
by_part = collections.defaultdict(list)
for f in sorted(left):
    by_part[f.split('/')[0]].append(f)
total = collections.Counter(f.split('/')[0] for f in files)
built = collections.Counter(f.split('/')[0] for f in files if f not in left)
out.append('| folder | built | left out |\n|---|---|---|\n')
for p in sorted(total):
    out.append(f'| {p} | {built[p]} | {len(by_part[p])} |\n')
copies = {p: sum(len(fs) for _, _, fs in os.walk(p)) for p in sorted(os.listdir(root)) if re.match(r'\d{3}_', p)}
out.append('\nOther copies, out of the build:\n\n| part folder | files |\n|---|---|\n')
out.extend(f'| {p} | {n} |\n' for p, n in copies.items())
for p in sorted(by_part):
    out.append(f'\n### {p}\n')
    for f in by_part[p]:
        out.append(f'- `{f.split("src/main/java/", 1)[1]}`: {left[f]}\n')
readme = readme[:m.start(2)] + ''.join(out) + readme[m.start(3):]
open('README.md', 'w').write(readme)
print(f'left out: {len(left)}; other copies: {sum(copies.values())}')
