package com.velnonex.ibis.server.bom;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Collects bill-of-materials texts from every classpath resource matching each configured name.
 * One name can match several resources, for example one per jar, and each becomes its own entry.
 */
public class CycloneDXBomCombiner {

    private final List<String> bomFileNames;

    public CycloneDXBomCombiner(List<String> bomFileNames) {
        this.bomFileNames = bomFileNames;
    }

    /**
     * Returns the list of aggregated bom definitions. Each entry is the content of a bom resource
     * found on the classpath for one of the configured file names.
     * @return list of the non-empty bom contents
     */
    public List<String> getAggregatedBom() {
        // Order follows the configured names, then the order the class loader reports resources
        // in. Empty or unreadable resources are dropped, so the list can be shorter than the
        // number of matches. The result is unmodifiable.
        return bomFileNames.stream()
                .map(this::loadBOMs)
                .flatMap(Collection::stream)
                .map(this::toInputStream)
                .filter(value -> !value.isEmpty())
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Opens the url stream and reads its content as UTF-8.
     * @param url the url to load the content from
     * @return the content of the file accessible by url, or an empty string if it cannot be read
     */
    private String toInputStream(URL url) {
        try(final InputStream inputStream = url.openStream()) {
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // an unreadable resource yields an empty result, which is filtered out later
            return "";
        }
    }

    /**
     * Returns a list of urls that can be resolved in the current classpath context
     * @param bomFileName name of the file
     * @return the list of urls that can be resolved with the given name and context
     */
    private List<URL> loadBOMs(final String bomFileName) {
        try {
            final Enumeration<URL> resources = getClassLoader().getResources(bomFileName);
            return Collections.list(resources);
        } catch (IOException e) {
            // A lookup failure for one name contributes nothing instead of aborting the whole
            // aggregation.
            return Collections.emptyList();
        }
    }

    private ClassLoader getClassLoader() {
        // getClassLoader returns null for classes loaded by the bootstrap loader, so the system
        // class loader is used then.
        final ClassLoader classLoader = getClass().getClassLoader();
        return Optional
                .ofNullable(classLoader)
                .orElseGet(ClassLoader::getSystemClassLoader);
    }

}
