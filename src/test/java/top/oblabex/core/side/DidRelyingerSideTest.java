/*
 * Adds, updates, checks and deletes the service entries of a relying party's DID document, and
 * reads the document back with idaDownload to confirm that each change reached it.
 */
package top.oblabex.core.side;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.ServiceType;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.DidService;
import top.oblabex.core.widget.UnifiedAccessor;

/**
 * J22: the service entries of the relying party's document.
 */
class DidRelyingerSideTest {

    @Test
    void servicesAreAddedUpdatedCheckedAndDeletedByIdAndByType() {
        DidRelyingerSide side = new DidRelyingerSide();
        String rid = "rp" + System.nanoTime();
        String did = side.regUpdateWallet(rid).getDid().toShortDidString();
        // Both service ids are full DIDs built from the short DID by the two id factories, and the
        // add calls must assign exactly these ids.
        String certifierId = DidIdentity.newFullDidWithAtcSvrId(did).toFullDidString();
        String callbackId = DidIdentity.newFullDidWithAcbSvrId(did).toFullDidString();
        // A new wallet starts with no trusted-certifier service.
        assertFalse(side.hasServiceByType(rid, ServiceType.AUTH_TRUSTED_CERTIFIER));

        side.addServiceOfTrustedCertifier(rid, "https://certifier.example");
        DidDocument added = side.addServiceOfAuthCallback(rid, "https://rp.example/callback");
        // Services are listed in the order they were added: certifier first, then callback.
        assertEquals(List.of(certifierId, callbackId), added.getService().stream().map(s -> s.getId().toString()).toList());
        assertTrue(side.hasServiceById(rid, certifierId));
        // The callback entry is found under the AUTH_VALIDATE_TOKEN type.
        assertTrue(side.hasServiceByType(rid, ServiceType.AUTH_VALIDATE_TOKEN));

        side.updateService(rid, certifierId, ServiceType.AUTH_TRUSTED_CERTIFIER, "https://certifier2.example");
        // The downloaded document shows the new certifier endpoint with its type kept, and the
        // callback endpoint unchanged.
        DidDocument onIpfs = new UnifiedAccessor().idaDownload(did);
        assertEquals(List.of("https://certifier2.example", "https://rp.example/callback"),
                onIpfs.getService().stream().map(DidService::getServiceEndpoint).toList());
        assertEquals(ServiceType.AUTH_TRUSTED_CERTIFIER, onIpfs.getService().get(0).getType());

        side.delServiceById(rid, certifierId);
        assertFalse(side.hasServiceById(rid, certifierId));
        assertTrue(side.hasServiceById(rid, callbackId));
        side.delServiceByType(rid, ServiceType.AUTH_VALIDATE_TOKEN);
        assertFalse(side.hasServiceByType(rid, ServiceType.AUTH_VALIDATE_TOKEN));
        // With both entries deleted, the downloaded document has an empty service list.
        assertEquals(List.of(), new UnifiedAccessor().idaDownload(did).getService());
    }
}
