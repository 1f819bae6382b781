/*
 * Registers a Tropo controller for the modal tropo MIME type that behaves like its parent except
 * that view caching is turned off.
 */
package com.ralnotor.troposphere.modaltropo;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.tropo.TropoController;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

@TroposphereController(mimeType = "application/x-modal-tropo+json")
public class ModalTropoController extends TropoController {

    public ModalTropoController(NavigationManager navigationManager) {
        super(navigationManager);
    }

    @Override
    protected boolean isViewCacheEnabled() {
        return false;
    }
}
