#!/usr/bin/env python3
"""Prepares what Maven cannot do for an Android build, before `mvn` runs:
installs the aar-handler build extension, puts each AAR's classes.jar into the local repository as
that artifact's .jar, and extracts each AAR's res/ and manifest package for aapt (build/aapt.sh).
A stamp keyed on pom.xml makes a second run a no-op."""
import hashlib, os, pathlib, re, shutil, subprocess, sys, tempfile, zipfile

ROOT = pathlib.Path(__file__).resolve().parent.parent
REPO = pathlib.Path(os.environ.get("MAVEN_REPO", pathlib.Path.home() / ".m2" / "repository"))
OUT = ROOT / "target" / "aar"
STAMP = OUT / "stamp"
# aapt's -I: android-all 14's jar holds a resources.arsc that aapt v1 reads (see README)
FRAMEWORK = ("<dependency><groupId>org.robolectric</groupId><artifactId>android-all</artifactId>"
             "<version>14-robolectric-10818077</version><scope>provided</scope></dependency>")


def mvn(*args, cwd=ROOT):
    r = subprocess.run(["mvn", "-B", *args], cwd=cwd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(r.stdout[-4000:])


def install_extension():
    d = REPO / "local" / "build" / "aar-handler" / "1"
    d.mkdir(parents=True, exist_ok=True)
    with zipfile.ZipFile(d / "aar-handler-1.jar", "w") as z:
        z.write(ROOT / "build" / "aar-handler" / "META-INF" / "plexus" / "components.xml",
                "META-INF/plexus/components.xml")
    (d / "aar-handler-1.pom").write_text(
        "<project><modelVersion>4.0.0</modelVersion><groupId>local.build</groupId>"
        "<artifactId>aar-handler</artifactId><version>1</version></project>\n")


def artifacts():
    tree = OUT / "tree.txt"
    mvn("org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree", f"-DoutputFile={tree}")
    found = set()
    for line in tree.read_text().splitlines()[1:]:
        g, a, _, v = re.sub(r"^[| +\\-]*", "", line).split(":")[:4]
        found.add((g, a, v))
    return sorted(found)


def base(g, a, v):
    return REPO / g.replace(".", "/") / a / v / f"{a}-{v}"


def is_aar(g, a, v):
    pom = pathlib.Path(f"{base(g, a, v)}.pom")
    return pom.exists() and "<packaging>aar</packaging>" in pom.read_text()


def fetch(aars):
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        "<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        "</exclusion></exclusions></dependency>" for g, a, v in aars)
    with tempfile.TemporaryDirectory() as d:
        pathlib.Path(d, "pom.xml").write_text(
            "<project><modelVersion>4.0.0</modelVersion><groupId>local.build</groupId>"
            f"<artifactId>fetch</artifactId><version>1</version><dependencies>{deps}{FRAMEWORK}</dependencies></project>")
        mvn("org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve", cwd=d)


def install_classes(g, a, v):
    jar = pathlib.Path(f"{base(g, a, v)}.jar")
    marks = jar.parent / "_remote.repositories"
    text = marks.read_text() if marks.exists() else ""
    if jar.exists() and (f"{jar.name}>central=" in text or f"{jar.name}>=" in text):
        return  # a real jar that the remote served (Kotlin multiplatform roots), or one installed before
    with zipfile.ZipFile(f"{base(g, a, v)}.aar") as aar, zipfile.ZipFile(jar, "w") as out:
        seen = set()
        inner = [n for n in aar.namelist() if n == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", n)]
        for name in inner:
            with tempfile.TemporaryFile() as t:
                t.write(aar.read(name))
                with zipfile.ZipFile(t) as z:
                    for e in z.infolist():
                        if e.filename not in seen:
                            seen.add(e.filename)
                            out.writestr(e, z.read(e))
    marks.write_text(text + f"{jar.name}>=\n")


def extract_res(g, a, v):
    with zipfile.ZipFile(f"{base(g, a, v)}.aar") as aar:
        package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
        res = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not res:
            return package, None
        target = OUT / "res" / f"{g}.{a}"
        for n in res:
            data = aar.read(n)
            if n.startswith("res/values") and n.endswith(".xml"):
                data = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item type="id" name="\1"/>', data)
            path = target / n
            path.parent.mkdir(parents=True, exist_ok=True)
            path.write_bytes(data)
        return package, target / "res"


def main():
    key = hashlib.sha256((ROOT / "pom.xml").read_bytes()).hexdigest()
    if STAMP.exists() and STAMP.read_text() == key:
        return
    if not shutil.which("aapt"):
        subprocess.run(["apt-get", "update", "-qq"], check=True)
        subprocess.run(["apt-get", "install", "-y", "-qq", "aapt"], check=True)
    shutil.rmtree(OUT, ignore_errors=True)
    OUT.mkdir(parents=True)
    install_extension()
    aars = [x for x in artifacts() if is_aar(*x)]
    fetch(aars)
    packages, dirs = set(), []
    for x in aars:
        install_classes(*x)
        got = extract_res(*x)
        packages.add(got[0])
        if got[1]:
            dirs.append(str(got[1]))
    (OUT / "packages.txt").write_text(":".join(sorted(packages - {"com.ixvavo.orchestratus"})) + "\n")
    (OUT / "res-dirs.txt").write_text("\n".join(dirs) + "\n")
    STAMP.write_text(key)
    print(f"prepare: {len(aars)} AARs installed, {len(dirs)} resource folders")


main()
