package top.oblabex.api.model;

import java.util.ArrayList;

/**
 * The auth receipts held in a wallet.
 */
public class DidWalletAR extends ArrayList<DidAuthReceipt> {
}
