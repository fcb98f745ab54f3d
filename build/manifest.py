#!/usr/bin/env python3
"""The merged manifest, as Android's build makes it, for Robolectric.

Run by build/android.sh. The app's manifest, with the components that its AARs declare in their
own manifests (providers, services, receivers, activities, with their meta-data and intent
filters) added to its application: a library's provider or service starts only when the merged
manifest declares it (Firebase's init provider and component registrars, androidx.startup's
initializers, Picasso's provider...). An element that the app declares already keeps the app's
attributes and gains the library's children that it lacks. ${applicationId} becomes the package, and a library's relative
class names are read in its own package.
Usage: build/manifest.py app/AndroidManifest.xml out/AndroidManifest.xml lib/AndroidManifest.xml...
"""
import sys
import xml.etree.ElementTree as ET

ANDROID = '{http://schemas.android.com/apk/res/android}'
TOOLS = '{http://schemas.android.com/tools}'
COMPONENTS = ('activity', 'activity-alias', 'service', 'receiver', 'provider', 'meta-data')


def key(element):
    return element.tag, element.get(ANDROID + 'name')


def strip_tools(element):
    for name in [name for name in element.attrib if name.startswith(TOOLS)]:
        del element.attrib[name]
    for child in element:
        strip_tools(child)


def merge_children(target, source):
    # Meta-data are one per name; intent filters and the rest are added when not there already.
    present = {key(child) for child in target if child.get(ANDROID + 'name')}
    texts = {ET.tostring(child) for child in target}
    for child in source:
        if child.get(ANDROID + 'name'):
            if key(child) not in present:
                target.append(child)
                present.add(key(child))
        elif ET.tostring(child) not in texts:
            target.append(child)


def main():
    app_path, out_path, libraries = sys.argv[1], sys.argv[2], sys.argv[3:]
    ET.register_namespace('android', ANDROID[1:-1])
    ET.register_namespace('tools', TOOLS[1:-1])
    tree = ET.parse(app_path)
    package = tree.getroot().get('package')
    application = tree.getroot().find('application')
    declared = {key(child): child for child in application if child.tag in COMPONENTS}
    for path in libraries:
        root = ET.parse(path).getroot()
        library = root.find('application')
        if library is None:
            continue
        for child in library:
            if child.tag not in COMPONENTS or child.get(TOOLS + 'node') == 'remove':
                continue
            strip_tools(child)
            name = child.get(ANDROID + 'name') or ''
            if child.tag != 'meta-data' and name.startswith('.'):
                child.set(ANDROID + 'name', root.get('package') + name)
            if key(child) in declared:
                merge_children(declared[key(child)], child)
            else:
                application.append(child)
                declared[key(child)] = child
    text = ET.tostring(tree.getroot(), encoding='unicode').replace('${applicationId}', package)
    with open(out_path, 'w', encoding='utf-8') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n' + text + '\n')


if __name__ == '__main__':
    main()
