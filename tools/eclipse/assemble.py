# Usage: assemble.py INSTALL_DIR
# Fills INSTALL_DIR/plugins with the bundles of Debian's Eclipse 4.26 packages (from ../shared/eclipse-host, the recipe seen to work).
import zipfile, os, glob, sys
PL=os.path.join(os.path.abspath(sys.argv[1]), 'plugins')
os.makedirs(PL, exist_ok=True)
for f in glob.glob(PL+'/*'): os.remove(f)
def parse(text):
    text=text.replace('\r',''); lines=[]
    for l in text.split('\n'):
        if l.startswith(' ') and lines: lines[-1]+=l[1:]
        else: lines.append(l)
    d={}
    for l in lines:
        if ':' in l: k,v=l.split(':',1); d[k.strip()]=v.strip()
    return d
def mf(jar):
    try: return parse(zipfile.ZipFile(jar).read('META-INF/MANIFEST.MF').decode('utf-8','replace'))
    except Exception: return {}
def fmt_manifest(h):
    out='Manifest-Version: 1.0\n'
    for k,v in h.items():
        line=f'{k}: {v}'
        # wrap at 70 bytes
        first=True
        while line:
            n=72 if first else 71
            out+=('' if first else ' ')+line[:n]+'\n'; line=line[n:]; first=False
    return out+'\n'
# 1. link all Eclipse-provided plugins from /usr/lib/eclipse/plugins (except swt handled below)
for j in sorted(glob.glob('/usr/lib/eclipse/plugins/*.jar')):
    os.symlink(os.path.realpath(j), PL+'/'+os.path.basename(j))
# 2. third-party OSGi bundles from /usr/share/java by BSN
extra=['com.ibm.icu','com.sun.jna','com.sun.jna.platform','javax.inject','org.apache.geronimo.specs.geronimo-annotation_1.3_spec',
       'org.tukaani.xz','org.w3c.css.sac','org.apache.batik.css','org.apache.batik.i18n','org.apache.batik.util','org.apache.batik.util.gui',
       'org.apache.commons.jxpath','org.apache.felix.scr','org.apache.commons.logging','javax.servlet-api']
found={}
for j in sorted(glob.glob('/usr/share/java/*.jar')):
    if os.path.islink(j): continue
    m=mf(j); b=m.get('Bundle-SymbolicName','').split(';')[0].strip()
    if b in extra and b not in found: found[b]=(j,m.get('Bundle-Version'))
for b,(j,v) in found.items():
    os.symlink(j, f'{PL}/{b}_{v}.jar')
print('missing extras:', set(extra)-set(found))
# 3. SWT: Debian jar carries stale Bundle-Version 3.114.100; repack with 3.122.0 (= SWT of Eclipse 4.26)
src='/usr/share/java/swt4.jar'
with zipfile.ZipFile(src) as zi, zipfile.ZipFile(PL+'/org.eclipse.swt_3.122.0.jar','w',zipfile.ZIP_DEFLATED) as zo:
    for it in zi.infolist():
        data=zi.read(it.filename)
        if it.filename=='META-INF/MANIFEST.MF':
            data=data.decode().replace('Bundle-Version: 3.114.100','Bundle-Version: 3.122.0').encode()
        zo.writestr(it, data)
# 4. wrapper bundles around non-OSGi Debian jars
def wrap(bsn, ver, srcjar, pkgs_prefixes, pkgver=None, exportver=None, imports=None, require=None):
    out=f'{PL}/{bsn}_{ver}.jar'
    pkgs=set()
    with zipfile.ZipFile(srcjar) as zi, zipfile.ZipFile(out,'w',zipfile.ZIP_DEFLATED) as zo:
        for it in zi.infolist():
            n=it.filename
            if n.startswith('META-INF/'): continue
            if not any(n.startswith(p) for p in pkgs_prefixes): continue
            zo.writestr(it, zi.read(n))
            if n.endswith('.class'): pkgs.add(os.path.dirname(n).replace('/','.'))
        exp=[]
        for p in sorted(pkgs):
            v=(exportver or {}).get(p, pkgver or ver)
            exp.append(f'{p};version="{v}"')
        h={'Bundle-ManifestVersion':'2','Bundle-SymbolicName':bsn,'Bundle-Version':ver,'Bundle-Name':bsn+' (wrapped from '+os.path.basename(srcjar)+')',
           'Export-Package':','.join(exp)}
        if imports: h['Import-Package']=imports
        if require: h['Require-Bundle']=require
        zo.writestr('META-INF/MANIFEST.MF', fmt_manifest(h))
cmpn='/usr/share/java/osgi.cmpn.jar'

wrap('org.osgi.service.prefs','1.1.2',cmpn,['org/osgi/service/prefs/'])
wrap('org.osgi.service.event','1.4.1',cmpn,['org/osgi/service/event/'], imports='org.osgi.framework')
wrap('org.osgi.util.promise','1.1.1',cmpn,['org/osgi/util/promise/','org/osgi/util/function/'],
     exportver={'org.osgi.util.function':'1.1.0'})
wrap('bcprov','1.72.0','/usr/share/java/bcprov.jar',['org/bouncycastle/'])
wrap('bcpg','1.72.0','/usr/share/java/bcpg.jar',['org/bouncycastle/'], require='bcprov')
print('\n'.join(sorted(os.listdir(PL))))
