/*
 * Retries promoting the voice service's foreground status to include the microphone type,
 * rescheduling itself on the service's handler.
 */
package app.ui2;

import com.cysarel.DaniVoiceService;

public final class MicPromotionRetry implements Runnable {
    public final DaniVoiceService service;

    public MicPromotionRetry(DaniVoiceService service) { this.service = service; }

    @Override
    public final void run() {
        // Stops at once if this service is no longer the active one.
        if (DaniVoiceService.activeService != service) return;
        if (!service.shouldIncludeMicFgsType() || service.micFgsPromoted) {
            service.micPromoteRetryCount = 0;
            return;
        }
        service.startOrPromoteForeground(false, true);
        if (service.micFgsPromoted) {
            service.micPromoteRetryCount = 0;
            AssistantSession.onMicPromoted();
            return;
        }
        // At most five retries, 120 ms apart; the count resets to zero on success or when
        // promotion is no longer needed.
        if (service.micPromoteRetryCount < 5) {
            service.micPromoteRetryCount++;
            service.serviceMainHandler.postDelayed(this, 120L);
        }
    }
}
