package liquibase.license.pro;

import liquibase.Scope;
import liquibase.integration.commandline.LiquibaseCommandLine;
import liquibase.license.LicenseService;
import liquibase.license.LicenseServiceFactory;
import liquibase.util.LiquibaseUtil;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.*;

class DradedexTrueLicenseServiceTest {

    @Test
    void hostLoadsTheServiceAndAnswersUnlicensedWithoutKey() {
        LicenseService service = Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class).getLicenseService();
        assertInstanceOf(DradedexTrueLicenseService.class, service);
        assertFalse(service.licenseIsInstalled());
        assertFalse(service.licenseIsValid(LicenseTier.PRO.getSubject()));
        assertFalse(LicenseTier.PRO.isValid());
        assertEquals(String.format(DradedexTrueLicenseService.LIQUIBASE_OPEN_SOURCE_MSG, LiquibaseUtil.getBuildVersionInfo()), service.getLicenseInfo());
        assertNull(service.getLicenseInfoObject());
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
