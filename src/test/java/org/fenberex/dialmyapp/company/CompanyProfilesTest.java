package org.fenberex.dialmyapp.company;

import static org.fenberex.dialmyapp.AppUnderTest.await;
import static org.fenberex.dialmyapp.AppUnderTest.server;
import static org.fenberex.dialmyapp.AppUnderTest.serverFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.company.profiles.CompanyProfile;
import app.company.profiles.ProfileContact;
import app.company.profiles.ProfileStore;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Company profiles from the stand-in server: number lookup, address-book refresh and the bloom
 * filter of known numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyProfilesTest {
    private final List<ProfileContact> answers = Collections.synchronizedList(new ArrayList<>());
    private final ITypedCallback<ProfileContact> answer = new ITypedCallback<ProfileContact>() {
        @Override
        public void onSucceed(ProfileContact contact) {
            answers.add(contact);
        }
    };

    static String profile(String name, int version, String phone) {
        return "{\"profile\":\"" + name + "\",\"version\":" + version + ",\"phones\":[{\"phone\":\"" + phone + "\",\"name\":\"Office\"}]}";
    }

    private static long checks(CompanyProfileManager manager, String phone) {
        String hash = manager.profileStore.sha256Hex(phone);
        return AppUnderTest.calls("/phone.check").stream().filter(c -> hash.equals(c.query.get("profile"))).count();
    }

    @Test
    public void findsTheCompanyOfAKnownNumberAndKeepsIt() throws Exception {
        serverFile("profiles/lookup.json", profile("Lookup Plumbing", 3, "+15550100001"));
        serverFile("profiles/lookup-heating.json", profile("Lookup Heating", 1, "+15550100002"));
        serverFile("profiles/lookup-roofing.json", profile("Lookup Roofing", 1, "+15550100003"));
        BaseApplication app = AppUnderTest.start();
        CompanyProfileManager manager = app.get(CompanyProfileManager.class);
        await(() -> manager.bloomerManager.filter != null);

        assertNull(manager.fetchProfileAsync("+15550100001", answer));
        await(() -> answers.size() == 1);
        assertEquals("Lookup Plumbing", answers.get(0).company.getProfileName());
        assertEquals("Office", manager.findProfile("+15550100001").getName());
        assertTrue(manager.getProfileFile("Lookup Plumbing").exists());

        // A restart reads the address book and the profile's file back.
        File book = CompanyProfileManager.addressBookFile(app);
        ProfileStore restarted = new ProfileStore(manager);
        restarted.loadFromString(BaseApplication.decode(new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8).substring(3)));
        manager.clearCache();
        assertEquals("Office", restarted.peekPhone("+15550100001").getName());
        assertEquals(1, checks(manager, "+15550100001"));

        // The fetch tasks: by name from /phone.check, by URL from the CDN's profile file.
        List<String> fetched = Collections.synchronizedList(new ArrayList<>());
        ITypedCallback<CompanyProfile> keep = new ITypedCallback<CompanyProfile>() {
            @Override
            public void onSucceed(CompanyProfile company) {
                fetched.add(company != null ? company.getProfileName() : null);
            }
        };
        manager.requestCompanyProfileUpdate("Lookup Heating", true, keep);
        manager.downloadCompanyProfile("https://127.0.0.1:" + server().getPort() + "/phone.profile?profile=Lookup%20Roofing", keep);
        await(() -> fetched.size() == 2);
        assertEquals(Set.of("Lookup Heating", "Lookup Roofing"), new HashSet<>(fetched));
        assertNotNull(manager.findCompanyProfile("Lookup Roofing"));
        // A profile URL that the server doesn't know is answered with nothing.
        manager.downloadCompanyProfile("https://127.0.0.1:" + server().getPort() + "/phone.profile?profile=Lookup%20Paving", keep);
        await(() -> fetched.size() == 3);
        assertNull(fetched.get(2));

        // A number the bloom filter rules out gets no profile, without asking the server.
        assertNull(manager.fetchProfileAsync("+15550100999", answer));
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        assertEquals(0, checks(manager, "+15550100999"));
    }

    @Test
    public void aNumberTheServerDoesNotKnowIsAskedFourTimesThenAnsweredWithNothing() throws Exception {
        BaseApplication app = AppUnderTest.start();
        CompanyProfileManager manager = app.get(CompanyProfileManager.class);
        await(() -> manager.bloomerManager.filter != null);
        manager.bloomerManager.filter = null; // as before the first bloom filter arrives

        assertNull(manager.fetchProfileAsync("+15550100998", answer));
        await(() -> answers.size() == 1);
        assertNull(answers.get(0));
        assertEquals(4, checks(manager, "+15550100998"));
        assertNull(manager.profileStore.phones.get("+15550100998"));
    }

    @Test
    public void aNumberOfAWithdrawnMovedOrUnloadedCompanyIsAnswered() throws Exception {
        BaseApplication app = AppUnderTest.start();
        CompanyProfileManager manager = app.get(CompanyProfileManager.class);
        await(() -> manager.bloomerManager.filter != null);
        manager.bloomerManager.filter = null;
        serverFile("profiles/old.json", "{\"profile\":\"Old Deli\",\"version\":2,\"disabled\":true,"
                + "\"phones\":[{\"phone\":\"+15550100051\"},{\"phone\":\"+15550100052\"}]}");
        serverFile("profiles/new.json", profile("New Deli", 1, "+15550100052"));
        serverFile("profiles/mapped.json", profile("Mapped Deli", 1, "+15550100053"));

        // Only the withdrawn company lists it: no company, and a later lookup asks again.
        assertNull(manager.fetchProfileAsync("+15550100051", answer));
        await(() -> answers.size() == 1);
        assertNull(manager.fetchProfileAsync("+15550100051", answer));
        await(() -> answers.size() == 2);
        assertEquals(Arrays.asList(null, null), answers);
        assertEquals(2, checks(manager, "+15550100051"));

        // The withdrawn company and the one the number moved to both come back.
        manager.fetchProfileAsync("+15550100052", answer);
        await(() -> answers.size() == 3);
        assertEquals("New Deli", answers.get(2).company.getProfileName());

        // The address book names the number's company, which is not loaded.
        manager.profileStore.loadFromString("{\"format\":3,\"profiles\":[],\"phones\":{\"+15550100053\":\"Mapped Deli\"}}");
        assertNull(manager.fetchProfileAsync("+15550100053", answer));
        await(() -> answers.size() == 4);
        assertEquals("Mapped Deli", answers.get(3).company.getProfileName());
    }

    @Test
    public void refreshesTheAddressBookAndDropsWithdrawnCompanies() throws Exception {
        BaseApplication app = AppUnderTest.start();
        CompanyProfileManager manager = app.get(CompanyProfileManager.class);
        serverFile("profiles/refresh-alpha.json", profile("Refresh Alpha", 1, "+15550100011"));
        serverFile("profiles/refresh-beta.json", profile("Refresh Beta", 1, "+15550100012"));
        List<String> updates = Collections.synchronizedList(new ArrayList<>());

        // From the API host (POST /phone.address2) while the CDN flag is off.
        app.getPreferences().putBoolean("DMA_USE_PROFILES_FROM_CDN", false);
        manager.refreshAddressBook(new ITypedCallback<String>() {
            @Override
            public void onSucceed(String names) {
                updates.add(names);
            }
        }, false);
        await(() -> !updates.isEmpty());
        assertEquals(1, manager.findCompanyProfile("Refresh Alpha").getVersion());
        assertNotNull(manager.findCompanyProfile("Refresh Beta"));
        assertEquals("Office", manager.findProfile("+15550100012").getName());

        // A company missing here is asked for by name, within the update period too.
        manager.profileStore.removeProfile("Refresh Beta");
        List<CompanyProfile> loaded = Collections.synchronizedList(new ArrayList<>());
        manager.requestCompanyProfile("Refresh Beta", new ITypedCallback<CompanyProfile>() {
            @Override
            public void onSucceed(CompanyProfile company) {
                loaded.add(company);
            }
        });
        await(() -> !loaded.isEmpty());
        assertEquals("Refresh Beta", loaded.get(0).getProfileName());

        // The server changes one company and withdraws the other; a push names both, and with the
        // CDN flag on they come from the CDN's address book.
        serverFile("profiles/refresh-alpha.json", profile("Refresh Alpha", 2, "+15550100011"));
        serverFile("profiles/refresh-beta.json", "{\"profile\":\"Refresh Beta\",\"version\":2,\"disabled\":true}");
        app.getPreferences().putBoolean("DMA_USE_PROFILES_FROM_CDN", true);
        manager.onMessage(new JSONObject("{\"cmd\":\"force_update\",\"profiles\":[{\"Refresh Alpha\":2,\"Refresh Beta\":2}]}"));
        assertEquals(2, manager.findCompanyProfile("Refresh Alpha").getVersion());
        assertNull(manager.findCompanyProfile("Refresh Beta"));
        assertNull(manager.findProfile("+15550100012"));
    }

    @Test
    public void downloadsTheBloomFilterAndReplacesItWithANewerOne() throws Exception {
        serverFile("profiles/bloom-first.json", profile("Bloom First", 1, "+15550100021"));
        BaseApplication app = AppUnderTest.start();
        BloomerManager bloomer = app.get(BloomerManager.class);
        await(() -> bloomer.filter != null);
        long first = bloomer.version;
        assertFalse(bloomer.doesNotContain("+15550100021"));
        assertTrue(bloomer.doesNotContain("+15550100022"));

        serverFile("profiles/bloom-second.json", profile("Bloom Second", 1, "+15550100022"));
        bloomer.requestUpdate();
        await(() -> bloomer.version > first && !bloomer.doesNotContain("+15550100022"));

        // What was saved as bloomer.bloom is the newer filter.
        bloomer.filter = null;
        bloomer.version = -1;
        assertTrue(bloomer.tryLoadSaved());
        assertFalse(bloomer.doesNotContain("+15550100022"));
    }
}
