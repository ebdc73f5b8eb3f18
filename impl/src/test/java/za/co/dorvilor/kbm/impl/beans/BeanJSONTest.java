/*
 * Serializes the ModuleVersion and Version beans through their own JSON getters, then parses the
 * text with Jackson. This proves the output is valid JSON and shows the member names each bean
 * writes.
 */
package za.co.dorvilor.kbm.impl.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class BeanJSONTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void modelVersionJSONHoldsTheModuleVersion() throws Exception {
        ModuleVersion moduleVersion = new ModuleVersion();
        moduleVersion.setBundle("kbm-impl");
        moduleVersion.setType(".jar");
        moduleVersion.setCurrent("1.2.0");
        moduleVersion.setMin("1.0.0");

        // Member names differ from the setters: current is written as currentVersion and min as
        // minimumVersion.
        JsonNode json = mapper.readTree(moduleVersion.getModelVersionJSON());

        assertEquals("kbm-impl", json.get("bundle").asText());
        assertEquals(".jar", json.get("type").asText());
        assertEquals("1.2.0", json.get("currentVersion").asText());
        assertEquals("1.0.0", json.get("minimumVersion").asText());
    }

    @Test
    void versionHeaderJSONHoldsTheHeader() throws Exception {
        Version version = new Version();
        version.setAppVersion("2.0");
        version.setBuildVersion("200");
        version.setForce(true);

        JsonNode json = mapper.readTree(version.getVersionHeaderJSON());

        assertEquals("2.0", json.get("appVersion").asText());
        assertEquals("200", json.get("buildVersion").asText());
        assertEquals(true, json.get("force").asBoolean());
        // isUpdateAvailable was never set, yet it is written with its default of false.
        assertEquals(false, json.get("isUpdateAvailable").asBoolean());
    }

    @Test
    void errorsJSONListsEveryError() throws Exception {
        Version version = new Version();
        // Two errors give a JSON array of two in the same order, so the list order is kept.
        version.setErrors(List.of("first", "second"));

        JsonNode errors = mapper.readTree(version.getErrorsJSON()).get("errors");

        assertEquals(2, errors.size());
        assertEquals("first", errors.get(0).asText());
        assertEquals("second", errors.get(1).asText());
    }
}
