#!/usr/bin/env python3
# (from the workbench recipe in ../shared/eclipse-host)
"""Copy jars from SRC to DST; a jar without Bundle-SymbolicName gets an OSGi
manifest added (BSN from MAP or derived, Export-Package of all its packages,
DynamicImport-Package: *), the way Tycho/PDE 'wrap' plain Maven jars."""
import sys, os, re, zipfile, shutil
src, dst = sys.argv[1], sys.argv[2]
os.makedirs(dst, exist_ok=True)
MAP = {  # names the Eclipse bundles require (Require-Bundle) or p2 uses
    "batik-css": "org.apache.batik.css", "batik-util": "org.apache.batik.util",
    "batik-i18n": "org.apache.batik.i18n", "batik-constants": "org.apache.batik.constants",
    "batik-shared-resources": "org.apache.batik.shared.resources",
    "xmlgraphics-commons": "org.apache.xmlgraphics", "xml-apis-ext": "org.w3c.css.sac",
    "commons-logging": "org.apache.commons.logging",
    "lucene-core": "org.apache.lucene.core", "lucene-analysis-common": "org.apache.lucene.analysis-common",
    "lucene-analysis-smartcn": "org.apache.lucene.analysis-smartcn",   # required by org.eclipse.help.base
}
PKG_VERSION = {"org.w3c.css.sac": "1.3.0", "org.w3c.css.sac.helpers": "1.3.0",
               "org.w3c.dom.svg": "1.1.0", "org.w3c.dom.smil": "1.0.0"}
SKIP = {"animal-sniffer-annotations"}   # compile-time annotations only
# Central jars whose OSGi manifest has hard imports of packages that the Eclipse
# code never uses (Eclipse's own copy marks them optional): make them optional.
OPTIONAL_IMPORTS = {"commons-jxpath": ("javax.servlet", "org.apache.commons.beanutils", "org.jdom")}
def unfold(mf):
    return re.sub(r"\r?\n ", "", mf).replace("\r", "")
def split_header(v):   # split on commas outside quotes
    out, cur, q = [], "", False
    for ch in v:
        if ch == '"': q = not q
        if ch == "," and not q: out.append(cur); cur = ""
        else: cur += ch
    return out + [cur] if cur else out
def fix_imports(srcjar, dstjar, z, mf, prefixes):
    lines = unfold(mf).split("\n")
    new = []
    for l in lines:
        if l.startswith("Import-Package:"):
            clauses = split_header(l.split(":", 1)[1].strip())
            clauses = [c + ";resolution:=optional" if c.split(";")[0].startswith(prefixes)
                       and "resolution:=" not in c else c for c in clauses]
            l = "Import-Package: " + ",".join(clauses)
        if l.strip(): new.append(l)
    with zipfile.ZipFile(dstjar, "w", zipfile.ZIP_DEFLATED) as out:
        out.writestr("META-INF/MANIFEST.MF", wrap_manifest(new))
        for n in z.namelist():
            if n != "META-INF/MANIFEST.MF" and not re.match(r"META-INF/.*\.(SF|RSA|DSA|EC)$", n):
                out.writestr(z.getinfo(n), z.read(n))
    print(f"patched {os.path.basename(srcjar)}: optional imports for {', '.join(prefixes)}")
def osgi_version(v):
    parts = re.match(r"(\d+)(?:\.(\d+))?(?:\.(\d+))?(.*)", v).groups()
    q = re.sub(r"[^A-Za-z0-9_-]", "_", parts[3].lstrip(".-")) if parts[3] else ""
    return ".".join(p or "0" for p in parts[:3]) + ("." + q if q else "")
def wrap_manifest(lines):
    out = []
    for l in lines:
        while len(l.encode()) > 70:
            out.append(l[:70]); l = " " + l[70:]
        out.append(l)
    return ("\r\n".join(out) + "\r\n\r\n").encode()
for f in sorted(os.listdir(src)):
    if not f.endswith(".jar"): continue
    m = re.match(r"(.+?)-(\d[^-]*(?:-.*)?)\.jar$", f)
    aid, ver = m.group(1), m.group(2)
    if aid in SKIP: continue
    with zipfile.ZipFile(os.path.join(src, f)) as z:
        names = z.namelist()
        mf = z.read("META-INF/MANIFEST.MF").decode("utf-8", "replace") if "META-INF/MANIFEST.MF" in names else ""
        if "Bundle-SymbolicName" in mf:
            if aid in OPTIONAL_IMPORTS:
                fix_imports(os.path.join(src, f), os.path.join(dst, f), z, mf, OPTIONAL_IMPORTS[aid])
            else:
                shutil.copy2(os.path.join(src, f), os.path.join(dst, f))
            continue
        pkgs = sorted({os.path.dirname(n).replace("/", ".") for n in names
                       if n.endswith(".class") and "/" in n and not n.startswith("META-INF/")})
        bsn, ov = MAP.get(aid, aid), osgi_version(ver)
        exports = ",".join(f'{p};version="{PKG_VERSION.get(p, ov)}"' for p in pkgs)
        head = ["Manifest-Version: 1.0", "Bundle-ManifestVersion: 2",
                f"Bundle-SymbolicName: {bsn}", f"Bundle-Version: {ov}",
                f"Bundle-Name: {aid} (wrapped from Maven Central)"]
        if pkgs: head.append(f"Export-Package: {exports}")
        head.append("DynamicImport-Package: *")
        with zipfile.ZipFile(os.path.join(dst, f), "w", zipfile.ZIP_DEFLATED) as out:
            out.writestr("META-INF/MANIFEST.MF", wrap_manifest(head))
            for n in names:
                if n != "META-INF/MANIFEST.MF" and not re.match(r"META-INF/.*\.(SF|RSA|DSA|EC)$", n):
                    out.writestr(z.getinfo(n), z.read(n))
        print(f"wrapped {f} as {bsn} {ov} ({len(pkgs)} packages)")
