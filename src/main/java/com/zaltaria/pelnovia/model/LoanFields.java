package com.zaltaria.pelnovia.model;

/**
 * The parts of a loan payment: the principal goes into the loan account (the split into an
 * account of type LOAN), the interest into the loan's interest category and the escrow into its
 * escrow account, each as a split of the paying transaction.
 */
class LoanFields
{
	Account loanAccount;
	long principalAmount;
	long interestAmount;
	Account interestCategory;
	long escrowAmount;
	Account escrowAccount;

	private SplitTxn principalSplit;
	private SplitTxn interestSplit;
	private SplitTxn escrowSplit;

	void loadFromTransaction(ParentTxn txn) {
		for (int i = 0; i < txn.getSplitCount(); i++) {
			SplitTxn split = txn.getSplit(i);
			Account acct = split.getAccount();
			if (acct != null && acct.getAccountType() == Account.AccountType.LOAN) {
				principalSplit = split;
				loanAccount = acct;
				principalAmount = -split.getParentAmount();
			}
		}
		interestCategory = loanAccount.getInterestAccount();
		escrowAccount = loanAccount.getEscrowAccount();
		for (int i = 0; i < txn.getSplitCount(); i++) {
			SplitTxn split = txn.getSplit(i);
			if (split != principalSplit && split.getAccount() != null) {
				if (split.getAccount() == interestCategory) {
					interestSplit = split;
					interestAmount = -split.getParentAmount();
				} else if (split.getAccount() == escrowAccount) {
					escrowSplit = split;
					escrowAmount = -split.getParentAmount();
				}
			}
		}
	}

	/** Sets the amounts and accounts of the parts; a missing part is added when it has an amount */
	void saveToTransaction(ParentTxn txn) {
		savePart(txn, principalSplit, loanAccount, principalAmount);
		savePart(txn, interestSplit, interestCategory, interestAmount);
		savePart(txn, escrowSplit, escrowAccount, escrowAmount);
	}

	private static void savePart(ParentTxn txn, SplitTxn split, Account acct, long amount) {
		if (split == null) {
			if (amount == 0 || acct == null) {
				return;
			}
			split = new SplitTxn(txn);
			split.setDescription(txn.getDescription());
			txn.addSplit(split);
		}
		split.setAccount(acct);
		split.setAmount(amount, amount);
	}
}
