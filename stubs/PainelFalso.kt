// Stand-in of the system's Quick Settings panel for Robolectric, which has no IQSService:
// startActivityAndCollapse(PendingIntent) sends the PendingIntent, as the panel does.
package br.com.obvaro.registroseguro.stubs

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class PainelFalso : ShadowTileService() {
    /**
     * Only sends it; the system also collapses the panel.
     */
    @Implementation
    fun startActivityAndCollapse(pendente: PendingIntent) = pendente.send()
}
