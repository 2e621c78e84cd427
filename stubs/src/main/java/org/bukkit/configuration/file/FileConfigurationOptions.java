// Stand-in for Paper's server API: how a configuration file is written.
package org.bukkit.configuration.file;

import java.util.List;

public final class FileConfigurationOptions {
    private List<String> header = List.of();

    // Lines written as "# " comments at the top of the file.
    public FileConfigurationOptions setHeader(List<String> lines) {
        header = lines == null ? List.of() : List.copyOf(lines);
        return this;
    }

    public List<String> getHeader() { return header; }
}
