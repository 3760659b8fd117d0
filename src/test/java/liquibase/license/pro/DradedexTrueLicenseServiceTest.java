package liquibase.license.pro;

import liquibase.Scope;
import liquibase.integration.commandline.LiquibaseCommandLine;
import liquibase.license.LicenseService;
import liquibase.license.LicenseServiceFactory;
import liquibase.util.LiquibaseUtil;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

class DradedexTrueLicenseServiceTest {

    @Test
    void hostLoadsTheServiceAndAnswersUnlicensedWithoutKey() {
        LicenseService service = Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class).getLicenseService();
        assertInstanceOf(DradedexTrueLicenseService.class, service);
        assertFalse(service.licenseIsInstalled());
        assertFalse(service.licenseIsValid(LicenseTier.PRO.getSubject()));
        assertFalse(LicenseTier.PRO.isValid());
        assertTrue(LicenseTier.COMMUNITY.isValid());
        assertEquals(String.format(DradedexTrueLicenseService.LIQUIBASE_OPEN_SOURCE_MSG, LiquibaseUtil.getBuildVersionInfo()), service.getLicenseInfo());
        assertNull(service.getLicenseInfoObject());
    }

    @Test
    void aKeyIsRefusedWithTheInvalidKeyWarning() throws Exception {
        String info = Scope.child(Collections.singletonMap("liquibase.licenseKey", "U09NRVRISU5H"), () -> {
            DradedexTrueLicenseService service = new DradedexTrueLicenseService();
            assertFalse(service.licenseIsInstalled());
            assertFalse(service.licenseIsValid(LicenseTier.LABS.getSubject()));
            return service.getLicenseInfo();
        });
        assertTrue(info.startsWith("WARNING! Invalid license key detected"), info);
    }

    @Test
    void commandLineVersionPrintsTheLicenseLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            assertEquals(0, new LiquibaseCommandLine().execute(new String[]{"--license-key=SOMETHING", "--version"}));
        } finally {
            System.setOut(out);
        }
        assertTrue(buffer.toString().contains("WARNING! Invalid license key detected"), buffer.toString());
    }
}
