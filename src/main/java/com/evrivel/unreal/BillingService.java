/*
 * Declares the billing operations an Android store backend must provide: purchase flow, product
 * and existing-purchase queries, consuming or acknowledging purchases by token, billing-program
 * selection, information dialogs and store review, plus a destroy hook tied to the activity
 * lifecycle.
 */
package com.evrivel.unreal;

public interface BillingService {

	boolean IsAllowedToMakePurchases();
	boolean BeginPurchase(String[] SKUs, String Source);
	boolean RequestExternalTransactionToken();
	boolean QueryInAppPurchases(String[] SKUTypePairs);
	boolean QueryExistingPurchases();
	void ConsumePurchase(String PurchaseToken);
	void AcknowledgePurchase(String PurchaseToken);
	int GetBillingProgramMode();
	void SetBillingProgram(int Value);
	boolean GetIsAlternativeBillingOnlyAvailable();
	boolean RequestBillingChoiceInfo(String QueryString);
	boolean GetIsBillingChoiceAvailable();
	String GetBillingCountryCode();
	boolean ShowBillingProgramInformationDialog(String billingProgramName);
	boolean ShowAlternativeBillingOnlyInformationDialog();
	void RequestStoreReview();

	// Activity lifecycle events
	void onDestroy();
}
