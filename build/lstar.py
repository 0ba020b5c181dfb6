"""Puts android:lStar (0x01010647) back into the generated R styleables that the AARs' R.txt list it in."""
import glob, os, re, sys

LSTAR = 0x01010647
gen, aarx = sys.argv[1], sys.argv[2]
names = set()
for rt in glob.glob(os.path.join(aarx, "*", "R.txt")):
    for line in open(rt, encoding="utf-8"):
        m = re.match(r"int styleable (\w+)_android_lStar ", line)
        if m:
            names.add(m.group(1))
for path in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
    src = open(path, encoding="utf-8").read()
    for name in names:
        arr = re.search(r"public static final int\[\] %s = \{([^}]*)\};" % name, src)
        if not arr or "_android_lStar" in src and ("%s_android_lStar" % name) in src:
            continue
        old = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", arr.group(1))]
        new = sorted(old + [LSTAR])
        body = ", ".join("0x%08x" % v for v in new)
        src = src[:arr.start(1)] + "\n            " + body + "\n        " + src[arr.end(1):]
        def fix(m):
            return "%s%d;" % (m.group(1), new.index(old[int(m.group(2))]))
        src = re.sub(r"(public static final int %s_\w+ = )(\d+);" % name, fix, src)
        decl = "public static final int %s = " % name
        i = src.index("public static final int[] %s = {" % name)
        src = src[:i] + "public static final int %s_android_lStar = %d;\n        " % (name, new.index(LSTAR)) + src[i:]
    open(path, "w", encoding="utf-8").write(src)
