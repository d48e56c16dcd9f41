// Checks the Modrinth stand-in's filters that the Mods view and Play's Fabric API step rest on.
package standin.services;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ModrinthTest {

    @SuppressWarnings("unchecked")
    private static List<String> slugs(Map<String, Object> res) {
        return ((List<Map<String, Object>>) res.get("hits")).stream().map(h -> (String) h.get("slug")).toList();
    }

    @Test
    void searchFiltersByQueryAndTypeSortsAndCuts() {
        List<String> mods = slugs(Modrinth.search(Map.of("query", "optimization", "facets", "[[\"project_type:mod\"]]", "limit", "3", "index", "downloads")));
        assertEquals(List.of("sodium", "lithium", "ferrite-core"), mods);
        List<String> packs = slugs(Modrinth.search(Map.of("query", "", "facets", "[[\"project_type:modpack\"]]")));
        assertEquals("fabulously-optimized", packs.get(0));
        assertTrue(slugs(Modrinth.search(Map.of("query", "no such thing"))).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void versionsFilterByLoaderAndGameVersion() throws Exception {
        Modrinth m = new Modrinth();
        String[] api = Modrinth.project("fabric-api");
        List<Object> v = m.versions(api, "[\"fabric\"]", "[\"1.21.4\"]");
        assertEquals(1, v.size());
        assertEquals("0.114.0+1.21.4", ((Map<String, Object>) v.get(0)).get("version_number"));
        assertTrue(m.versions(api, "[\"forge\"]", null).isEmpty());
        assertEquals(4, m.versions(api, null, null).size());
        // a data pack is also published as a mod jar for the mod loaders, as the Data packs tab installs it
        Map<String, Object> dp = (Map<String, Object>) m.versions(Modrinth.project("incendium"), "[\"fabric\"]", "[\"1.21.4\"]").get(0);
        Map<String, Object> jar = ((List<Map<String, Object>>) dp.get("files")).get(0);
        assertEquals("Incendium-5.4.4+1.21.4.jar", jar.get("filename"));
        assertTrue(new String(m.bytes(Modrinth.VERS.get(dp.get("id"))), "ISO-8859-1").contains("fabric.mod.json"));
        assertEquals(List.of("datapack"), ((Map<String, Object>) m.versions(Modrinth.project("incendium"), "[\"datapack\"]", null).get(0)).get("loaders"));
    }
}
