"""R support for build/prepare.sh.
public R.java: res/values public.xml entries that keep the hand-written R's ids.
libs R.txt AARDIR OUT: one R class per AAR package, with the linked table's ids."""
import os, re, sys, xml.etree.ElementTree as ET

if sys.argv[1] == "public":
    out, kind = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"], None
    for line in open(sys.argv[2]):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*(\w+) = (0x[0-9a-f]+);", line)
        if m and kind:
            name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
            out.append(f'  <public type="{kind}" name="{name}" id="{m.group(2)}"/>')
    print("\n".join(out + ["</resources>"]))
    sys.exit()

table, aars, dest = sys.argv[2:5]
ids = {}
for line in open(table):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    ids[(typ, name)] = (kind, value)
classes = {}
for n in sorted(os.listdir(aars)):
    rtxt, man = os.path.join(aars, n, "R.txt"), os.path.join(aars, n, "AndroidManifest.xml")
    if not (os.path.exists(rtxt) and os.path.getsize(rtxt) and os.path.exists(man)):
        continue
    pkg = ET.parse(man).getroot().get("package")
    types = classes.setdefault(pkg, {})
    for line in open(rtxt):
        kind, typ, name = line.split(" ", 3)[:3]
        if (typ, name) in ids:
            types.setdefault(typ, {})[name] = ids[(typ, name)]
for pkg, types in classes.items():
    lines = [f"package {pkg};", "public final class R {"]
    for typ, fields in sorted(types.items()):
        lines.append(f"  public static final class {typ} {{")
        for name, (kind, value) in sorted(fields.items()):
            lines.append(f"    public static final {kind} {name} = {'new int[]' if kind == 'int[]' else ''}{value};")
        lines.append("  }")
    path = os.path.join(dest, *pkg.split("."))
    os.makedirs(path, exist_ok=True)
    open(os.path.join(path, "R.java"), "w").write("\n".join(lines + ["}", ""]))
