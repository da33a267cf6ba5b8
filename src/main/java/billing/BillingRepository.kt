package billing

/** Google Play's billing as the app reaches it; the welcome screen is handed it and keeps none. */
class BillingRepository
