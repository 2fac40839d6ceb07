// Run by gmavenplus in `initialize` (dependencies already resolved, test scope included).
// Maven has no use for an AAR (a zip of classes.jar, res/, R.txt, AndroidManifest.xml, libs/), so for each one:
// - unpack those parts to <build dir>/aars/<group>_<artifact>_<version>/ and let classes.jar (plus libs/*.jar)
//   stand for the artifact on every class path (compile, test-compile, Surefire);
// - rewrite its res/values for Debian's aapt (framework of API 29): `<id name=…/>` becomes `<item type="id" …/>`,
//   and `<attr name="android:X"/>` is dropped where X is no public framework attribute (e.g. android:lStar);
// - merge its manifest into the app's as Android's manifest merger would (permissions, <application> children,
//   ${applicationId} filled in): <build dir>/AndroidManifest.xml, which aapt packages and Robolectric reads;
// - set `aapt.args`: -S for each AAR's res, --extra-packages for each AAR whose R.txt is not empty.
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.maven.artifact.Artifact
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.w3c.dom.Element

final String ANDROID = 'http://schemas.android.com/apk/res/android'
final String TOOLS = 'http://schemas.android.com/tools'
final String applicationId = 'app.norsalio'
final File frameworkRes = new File(project.properties['android.framework.res'])

File target = new File(project.build.directory)
File aars = new File(target, 'aars')
new File(target, 'generated-sources/r').mkdirs()
new File(target, 'assets').mkdirs()

def aarHandler = new DefaultArtifactHandler('aar')
aarHandler.addedToClasspath = true
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true

// Public attributes of the framework aapt compiles against.
Set<String> frameworkAttrs = new HashSet<>()
def dump = ['aapt', 'dump', 'resources', frameworkRes.path].execute()
dump.inputStream.eachLine { line ->
    def m = line =~ /spec resource 0x\w+ android:attr\/(\w+): flags=0x40000000/
    if (m.find()) frameworkAttrs << m.group(1)
}
if (dump.waitFor() != 0 || frameworkAttrs.isEmpty()) throw new IllegalStateException("aapt dump failed on $frameworkRes")

def fixValues = { File res ->
    res.eachFileMatch(~/values.*/) { dir ->
        dir.eachFileMatch(~/.*\.xml/) { xml ->
            String text = xml.getText('UTF-8')
            String fixed = text.replaceAll(/<id(\s+name=)/, '<item type="id"$1').replaceAll(/<\/id>/, '</item>')
            fixed = fixed.replaceAll(/<attr\s+name="android:(\w+)"\s*\/>/) { all, name -> name in frameworkAttrs ? all : '' }
            if (fixed != text) xml.write(fixed, 'UTF-8')
        }
    }
}

def unpack = { File aar, File dir ->
    dir.deleteDir()
    dir.mkdirs()
    new ZipFile(aar).withCloseable { zip ->
        zip.entries().each { e ->
            String n = e.name
            boolean wanted = n in ['classes.jar', 'AndroidManifest.xml', 'R.txt'] || n.startsWith('res/') || n.startsWith('libs/')
            if (!wanted || e.isDirectory()) return
            File out = new File(dir, n)
            out.parentFile.mkdirs()
            zip.getInputStream(e).withCloseable { ins -> out.withOutputStream { it << ins } }
        }
    }
    File res = new File(dir, 'res')
    if (res.isDirectory()) fixValues(res)
    new File(dir, '.unpacked').text = aar.path
}

def dbf = DocumentBuilderFactory.newInstance()
dbf.namespaceAware = true
def parse = { File f -> dbf.newDocumentBuilder().parse(f) }
def elements = { node -> (0..<node.childNodes.length).collect { node.childNodes.item(it) }.findAll { it instanceof Element } }
def key = { Element e -> e.tagName + '|' + e.getAttributeNS(ANDROID, 'name') }

def manifest = parse(new File(project.basedir, 'src/main/AndroidManifest.xml'))
Element root = manifest.documentElement
Element application = elements(root).find { it.tagName == 'application' }

// Drops tools: attributes and fills in ${applicationId}, in an imported copy.
def clean
clean = { Element e ->
    (0..<e.attributes.length).collect { e.attributes.item(it) }.each { a ->
        if (a.namespaceURI == TOOLS) e.removeAttributeNode(a)
        else if (a.value.contains('${applicationId}')) a.value = a.value.replace('${applicationId}', applicationId)
    }
    elements(e).each { clean(it) }
}
// Adds `e` to `parent`, or merges it into the element of the same tag and android:name already there.
def merge
merge = { Element parent, Element e, Element before ->
    if (e.getAttributeNS(TOOLS, 'node') == 'remove') return
    Element have = elements(parent).find { key(it) == key(e) && e.hasAttributeNS(ANDROID, 'name') }
    Element copy = (Element) manifest.importNode(e, true)
    clean(copy)
    if (have == null) {
        parent.insertBefore(copy, before)
        return
    }
    (0..<copy.attributes.length).collect { copy.attributes.item(it) }.each { a ->
        if (!have.hasAttributeNS(a.namespaceURI, a.localName)) have.setAttributeNodeNS((org.w3c.dom.Attr) a.cloneNode(true))
    }
    elements(copy).each { merge(have, it, null) }
}

List<String> aaptArgs = []
List<String> extraPackages = []
List<Artifact> libs = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    File dir = new File(aars, "${a.groupId}_${a.artifactId}_${a.version}")
    if (a.file.name.endsWith('.aar')) {
        File stamp = new File(dir, '.unpacked')
        if (!stamp.isFile() || stamp.lastModified() < a.file.lastModified()) unpack(a.file, dir)
    }
    File res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) aaptArgs += ['-S', res.path]
    File aarManifest = new File(dir, 'AndroidManifest.xml')
    if (aarManifest.isFile()) {
        Element libRoot = parse(aarManifest).documentElement
        File rTxt = new File(dir, 'R.txt')
        if (rTxt.isFile() && rTxt.length() > 0) extraPackages << libRoot.getAttribute('package')
        elements(libRoot).each { Element e ->
            if (e.tagName == 'application') elements(e).each { merge(application, it, null) }
            else if (e.tagName in ['permission', 'uses-permission']) merge(root, e, application)
        }
    }
    File classes = new File(dir, 'classes.jar')
    if (classes.isFile()) {
        a.file = classes
        a.artifactHandler = aarHandler
    }
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { File jar ->
        def lib = new DefaultArtifact(a.groupId, "${a.artifactId}-${jar.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
        lib.file = jar
        libs << lib
    }
}
if (!libs.isEmpty()) project.resolvedArtifacts = new LinkedHashSet(project.artifacts + libs)
if (!extraPackages.isEmpty()) aaptArgs += ['--extra-packages', extraPackages.unique().join(':')]
project.properties['aapt.args'] = aaptArgs.join(' ')

// Whitespace-only text would be indented again on output.
def strip
strip = { node ->
    (0..<node.childNodes.length).collect { node.childNodes.item(it) }.each { c ->
        if (c.nodeType == org.w3c.dom.Node.TEXT_NODE && c.textContent.trim().isEmpty()) node.removeChild(c)
        else strip(c)
    }
}
strip(root)
def transformer = TransformerFactory.newInstance().newTransformer()
transformer.setOutputProperty(OutputKeys.INDENT, 'yes')
new File(target, 'AndroidManifest.xml').withOutputStream { transformer.transform(new DOMSource(manifest), new StreamResult(it)) }
log.info("aars: ${aaptArgs.count('-S')} res folders, ${extraPackages.size()} R packages, manifest merged")
