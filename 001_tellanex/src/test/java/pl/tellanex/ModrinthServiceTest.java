package pl.tellanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.services.StandIns;

/** Wyszukiwanie i wersje Modrinth (widok Modyfikacje) na usłudze zastępczej (stubs/services). */
class ModrinthServiceTest {

    private final ModrinthService modrinth = new ModrinthService();

    @BeforeAll
    static void standIns() throws Exception {
        StandIns.start();
    }

    private static List<String> slugs(List<ModrinthService.ModHit> hits) {
        return hits.stream().map(ModrinthService.ModHit::slug).toList();
    }

    @Test
    void eachTypeIsSearchedWithAndWithoutQuery() throws Exception {
        // bez zapytania: wszystkie projekty danego typu, najwięcej pobrań najpierw
        assertEquals(List.of("fabulously-optimized", "simply-optimized", "neo-essentials", "forge-basics"),
                slugs(modrinth.searchModpacks("", 20)));
        assertEquals(List.of("faithful-32x", "fresh-animations", "stay-true"), slugs(modrinth.searchResourcePacks("", 24)));
        assertEquals(List.of("complementary-reimagined", "bsl-shaders", "makeup-ultra-fast"), slugs(modrinth.searchShaderPacks("", 20)));
        assertEquals(List.of("terralith", "incendium"), slugs(modrinth.searchDatapacks("", 24)));
        // mody bez zapytania: nic (widok pokazuje wtedy wyniki swojego zapytania domyślnego „optimization”)
        assertTrue(modrinth.searchMods("  ", 30).isEmpty());
        List<String> optimization = slugs(modrinth.searchMods("optimization", 24));
        assertTrue(optimization.containsAll(List.of("sodium", "lithium", "ferrite-core", "modernfix")), optimization.toString());
        assertTrue(optimization.stream().noneMatch(s -> s.contains("optimized")), "tylko mody, bez modpacków");

        // z zapytaniem: tylko pasujące projekty tego typu
        assertEquals(List.of("iris"), slugs(modrinth.searchMods("iris", 30)));
        assertEquals(List.of("neo-essentials"), slugs(modrinth.searchModpacks("neoforge", 25)));
        assertEquals(List.of("fresh-animations"), slugs(modrinth.searchResourcePacks("animations", 30)));
        assertEquals(List.of("bsl-shaders"), slugs(modrinth.searchShaderPacks("bsl", 30)));
        assertEquals(List.of("incendium"), slugs(modrinth.searchDatapacks("nether", 30)));

        ModrinthService.ModHit iris = modrinth.searchMods("iris", 30).get(0);
        assertEquals("Iris Shaders", iris.title());
        assertEquals(31_000_000L, iris.downloads());
        assertTrue(iris.iconUrl().startsWith("https://cdn.modrinth.com/data/" + iris.projectId() + "/icon"), iris.iconUrl());
    }

    @Test
    void searchThatFindsNothingIsEmpty() throws Exception {
        assertTrue(modrinth.searchMods("qwertyuiop", 30).isEmpty());
        assertTrue(modrinth.searchModpacks("qwertyuiop", 25).isEmpty());
        assertTrue(modrinth.searchResourcePacks("qwertyuiop", 30).isEmpty());
        assertTrue(modrinth.searchShaderPacks("qwertyuiop", 30).isEmpty());
        assertTrue(modrinth.searchDatapacks("qwertyuiop", 30).isEmpty());
    }

    @Test
    void latestFileFollowsLoaderAndGameVersion() throws Exception {
        ModrinthService.VersionFileInfo api = modrinth.getLatestFileInfo("fabric-api", "fabric", "1.20.1");
        assertEquals("fabric-api-0.114.0+1.20.1.jar", api.filename());
        assertTrue(api.url().endsWith("/" + api.filename()) && api.size() > 0, api.toString());
        assertTrue(api.sha1().matches("[0-9a-f]{40}"), api.sha1());
        assertNull(modrinth.getLatestFileInfo("krypton", "forge", "1.21.4"), "Krypton jest tylko dla Fabric");
        assertNull(modrinth.getLatestFileInfo("sodium", "fabric", "1.16.5"), "brak wersji dla 1.16.5");

        // bez filtrów: najnowsza wersja (najnowsza wersja gry)
        assertEquals("Faithful-32x-1.21-r1+1.21.4.zip", modrinth.getLatestFileInfo("faithful-32x").filename());
        assertEquals("Faithful-32x-1.21-r1+1.20.1.zip", modrinth.getLatestFileInfo("faithful-32x", null, "1.20.1").filename());
        assertTrue(modrinth.getLatestModpackMrpackUrl("simply-optimized").endsWith("simply-optimized-3.2.0+1.21.4.mrpack"));
    }
}
