package com.lanrodex.sdk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

final class Utils {
    /** The whole file's bytes, or null when it can't be read. */
    static byte[] fileContent(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return null;
        }
    }
}
