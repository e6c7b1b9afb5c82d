/*
 * Defines the balance sources the adjustment panel can target. For each source, it computes the
 * account's balance, the date that balance is valid for, whether it counts future transactions,
 * and whether it is offered for an account. Each method is an exhaustive when over the constants,
 * so a new constant needs a branch in each.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.util.DateUtil

import java.util.Date

enum class AdjustmentType {
    CURRENT_BALANCE,
    BALANCE,
    CLEARED_BALANCE,
    CONFIRMED_BALANCE,
    DOWNLOADED_BALANCE;

    /**
     * For DOWNLOADED_BALANCE, a ledger balance of 2000 with 150 of recent unconfirmed transactions
     * gives 1850.
     */
    fun balanceOfAccount(account: Account): Long {
        return when(this) {
            BALANCE -> account.balance
            CONFIRMED_BALANCE -> account.confirmedBalance
            CLEARED_BALANCE -> account.clearedBalance
            CURRENT_BALANCE -> account.currentBalance
            DOWNLOADED_BALANCE -> { account.downloadedTxns.onlineLedgerBalance - recentUnconfirmedTotal(account) }
        }
    }

    /**
     * Returns an integer date, or null when the type has no date to show.
     */
    fun asOfDate(account: Account): Int? {
        return when(this) {
            BALANCE -> {
                // Only reported when the latest transaction lies in the future
                val maxDate = account.getBook().transactionSet.getTransactionsForAccount(account).maxOfOrNull { t -> t.dateInt }
                // If the latest transaction is dated tomorrow, that date is returned; if all are
                // today or earlier, the result is null.
                if (maxDate != null && maxDate > DateUtil.getStrippedDateInt()) { maxDate } else { null }
            }
            CONFIRMED_BALANCE -> {
                val downloadedTxns = account.downloadedTxns ?: return null
                val balanceDate = downloadedTxns.onlineLedgerBalanceDate
                // onlineLedgerBalanceDate is in milliseconds, with 0 meaning no date; other values
                // are converted to an integer date.
                if (balanceDate == 0L) { null } else { DateUtil.convertDateToInt(Date(balanceDate)) }
            }
            CLEARED_BALANCE -> {
                // Latest date among cleared transactions, or null when none are cleared.
                account.book.transactionSet.getTransactionsForAccount(account)
                    .filter { t -> t.clearedStatus == AbstractTxn.ClearedStatus.CLEARED }
                    .maxOfOrNull { t -> t.dateInt }
            }
            CURRENT_BALANCE -> DateUtil.getStrippedDateInt()
            DOWNLOADED_BALANCE -> {
                val downloadedTxns = account.downloadedTxns ?: return null
                val balanceDate = downloadedTxns.onlineLedgerBalanceDate
                if (balanceDate == 0L) { null } else { DateUtil.convertDateToInt(Date(balanceDate)) }
            }
        }
    }

    /**
     * Every constant returns non-null here, and only BALANCE includes future transactions,
     * matching its use of the full balance.
     */
    fun includesFutureTransactions(): Boolean? {
        return when(this) {
            BALANCE -> true
            CONFIRMED_BALANCE -> false
            CLEARED_BALANCE -> false
            CURRENT_BALANCE -> false
            DOWNLOADED_BALANCE -> false
        }
    }

    // Sum of the account's unconfirmed transactions dated within the last three months
    fun recentUnconfirmedTotal(account: Account): Long {
        val thresholdDate = DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, -3, 0)
        val transactionSet = account.book.transactionSet.getTransactionsForAccount(account)
        // There is only a lower bound, so future-dated new transactions are counted as well.
        return transactionSet.filter { t -> t.isNew && t.dateInt >= thresholdDate }.sumOf { t -> t.value}
    }

    /**
     * Only DOWNLOADED_BALANCE can be false.
     */
    fun canApplyTo(account: Account): Boolean {
        return when(this) {
            BALANCE -> true
            CONFIRMED_BALANCE -> true
            CLEARED_BALANCE -> true
            CURRENT_BALANCE -> true
            DOWNLOADED_BALANCE -> {
                // Requires an online balance and a download within the last month
                val downloadedTxns = account.downloadedTxns
                if (downloadedTxns != null) {
                    (
                            downloadedTxns.hasOnlineLedgerBalance()
                                    && downloadedTxns.mostRecentTxnUpdate >= DateUtil.incrementDate(
                                DateUtil.getStrippedDateInt(),
                                0, -1, 0
                            )
                            )
                } else {
                    // Without downloaded data, the type is not offered.
                    false
                }
            }
        }
    }
}
