/*
 * Builds a form for setting an account's balance adjustment: the user enters either a target
 * balance or an adjustment amount, and each field is recomputed from the other against the
 * account's current balance, or its full balance when the future-transactions box is ticked. Two
 * document listeners drive that sync, and updatingAmounts stops each write from re-triggering the
 * other field. The shortcut link fills the target from one of the AdjustmentType balances, and the
 * checkbox shifts the target by the total of future-dated transactions. showInWindow hosts the
 * panel in an OK window whose action calls saveAdjustment, which records the result as an undoable
 * change to the account.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.UndoableChange
import com.zaltaria.util.DateUtil
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JCurrencyField
import com.pelnovia.awt.JLinkLabel

import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagLayout

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingConstants
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * When initialTarget is given, it seeds the target field and the amount is derived from it; when
 * it is null, the target starts at the current balance.
 */
class AdjustBalancePanel(
    val mdGUI: PelnoviaGUI,
    val account: Account,
    val initialTarget: Long? = null
) : JPanel(GridBagLayout()) {

    val strings = mdGUI.strings()

    /**
     * Both currency fields format with the account's currency and the user's decimal and thousands
     * characters.
     */
    val targetBalanceField = JCurrencyField(
        account.getCurrencyType(),
        account.getBook().getCurrencies(),
        mdGUI.getPreferences().getDecimalChar(),
        mdGUI.getPreferences().getThousandsSeparator()
    )

    val adjustmentAmountField = JCurrencyField(
        account.getCurrencyType(),
        account.getBook().getCurrencies(),
        mdGUI.getPreferences().getDecimalChar(),
        mdGUI.getPreferences().getThousandsSeparator()
    )

    val shortcutAction = MDAction.make(strings.adjust_to_match).callback { showShortcutPicker(); }

    val shortcutLabel = JLinkLabel(shortcutAction)

    /**
     * When ticked, calculations use getBalance instead of getCurrentBalance, and toggling it
     * shifts the target.
     */
    val includeFutureBox = JCheckBox(strings.adjustment_including_future_txns, false)

    /**
     * Assigning a type refreshes the target from that type's balance.
     */
    var adjustmentType: AdjustmentType = AdjustmentType.BALANCE
        set(value) {
            field = value
            updateTargetBalance(adjustmentType)
        }

    /**
     * Attached to the target field, so any edit there recomputes the amount; targetUpdater does
     * the reverse for the amount field.
     */
    val adjustmentUpdater = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) { updateAdjustmentAmountFromTarget() }
        override fun removeUpdate(e: DocumentEvent) { updateAdjustmentAmountFromTarget() }
        override fun changedUpdate(e: DocumentEvent) { updateAdjustmentAmountFromTarget() }
    }

    val targetUpdater = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) { updateAdjustmentTargetFromAmount() }
        override fun removeUpdate(e: DocumentEvent) { updateAdjustmentTargetFromAmount() }
        override fun changedUpdate(e: DocumentEvent) { updateAdjustmentTargetFromAmount() }
    }

    // Guards against the two fields' document listeners updating each other in a loop
    var updatingAmounts = false

    /**
     * Kept so the OK callback can hide the window after saving; it is null until showInWindow
     * runs.
     */
    var dialogWindow: OKButtonWindow? = null

    init {
        // Without an initial target, this starting value is replaced below by the current balance.
        targetBalanceField.value = initialTarget ?: account.getBalanceAdjustment()

        // The y++ in a row's last cell moves the next add to a new row.
        var y = 0

        shortcutLabel.horizontalTextPosition = SwingConstants.RIGHT

        add(JLabel(strings.adjustment_target.labelify()), GridC.getc(0, y).label())
        add(targetBalanceField, GridC.getc(1, y).field())
        add(shortcutLabel, GridC.getc(2, y++).west().leftInset(8))

        add(Box.createVerticalStrut(8), GridC.getc(1, y++))

        add(JLabel(strings.adjustment_amount.labelify()), GridC.getc(0, y).label())
        add(adjustmentAmountField, GridC.getc(1, y++).field())

        add(Box.createVerticalStrut(8), GridC.getc(1, y++))

        add(includeFutureBox, GridC.getc(1, y++).field())

        // These writes happen before the listeners are attached, so they don't start the sync;
        // with an explicit target, only the amount is computed here.
        if (initialTarget == null) updateTargetBalance(AdjustmentType.CURRENT_BALANCE) else updateAdjustmentAmountFromTarget()

        // ActionListener fires on user clicks, not on the programmatic isSelected change in
        // updateTargetBalance, so picking a type doesn't also shift the target.
        includeFutureBox.addActionListener {
            includeFutureTxnsDidChange()
        }

        targetBalanceField.document.addDocumentListener(adjustmentUpdater)
        adjustmentAmountField.document.addDocumentListener(targetUpdater)
    }

    /**
     * Sets the target to the type's balance and ticks or clears the box to match the type, so
     * later calculations use the same basis.
     */
    fun updateTargetBalance(adjustmentType: AdjustmentType) {
        val balance = adjustmentType.balanceOfAccount(account)
        val includesFuture = adjustmentType.includesFutureTransactions()
        if (includesFuture != null) {
            includeFutureBox.isSelected = includesFuture
        }
        targetBalanceField.value = balance
    }

    fun updateAdjustmentAmountFromTarget() {
        // Returns at once when reached through a listener fired by the other method's write, so
        // the two fields don't update each other endlessly.
        if (updatingAmounts) return;
        updatingAmounts = true
        try {
            val actual = if (includeFutureBox.isSelected) { account.getBalance() } else { account.getCurrentBalance() }
            val target = targetBalanceField.parseValue()
            // Example: a target of 1500 against an actual balance of 1200 gives 300; a target
            // below actual gives a negative amount.
            val adjustment = target - actual
            adjustmentAmountField.value = adjustment
        } finally {
            updatingAmounts = false
        }
    }

    fun updateAdjustmentTargetFromAmount() {
        if (updatingAmounts) return;
        updatingAmounts = true
        try {
            val actual = if (includeFutureBox.isSelected) { account.getBalance() } else { account.getCurrentBalance() }
            val adjustment = adjustmentAmountField.parseValue()
            // Example: an actual balance of 1200 and an amount of -50 give a target of 1150.
            targetBalanceField.value = actual + adjustment
        } finally {
            updatingAmounts = false
        }
    }

    /**
     * Moves the target by the sum of this account's transactions dated after today, adding it when
     * the box is ticked and subtracting it when cleared. Example: a target of 1000 with a future
     * total of 250 becomes 1250, and unticking returns it to 1000.
     */
    fun includeFutureTxnsDidChange() {
        val today = DateUtil.getStrippedDateInt()
        val transactionsForAccount = account.getBook().transactionSet.getTransactionsForAccount(account)
        // Today's transactions are not later than the stripped date, so they don't count as
        // future.
        val futureTxnsTotal = transactionsForAccount.filter { t -> t.dateInt > today }.sumOf { t -> t.value }

        val oldBalance = targetBalanceField.value
        val newBalance = if (includeFutureBox.isSelected) {
            oldBalance + futureTxnsTotal
        } else {
            oldBalance - futureTxnsTotal
        }

        targetBalanceField.value = newBalance
    }

    /**
     * Offers four types; CONFIRMED_BALANCE is not in the menu.
     */
    fun showShortcutPicker() {
        val adjustmentTypes = listOf(
            AdjustmentType.CURRENT_BALANCE,
            AdjustmentType.BALANCE,
            AdjustmentType.CLEARED_BALANCE,
            AdjustmentType.DOWNLOADED_BALANCE,
        )

        val prefs = mdGUI.preferences
        val actionMenu = JPopupMenu()
        for (adjustmentType in adjustmentTypes) {
            // The entry calls updateTargetBalance directly, so the adjustmentType property keeps
            // its value.
            val action = MDAction.make().callback {
                updateTargetBalance(adjustmentType);
            };

            // Types that can't apply stay listed but disabled, with only their name as the title.
            val enabled = adjustmentType.canApplyTo(account)
            action.isEnabled = enabled

            val title = StringBuilder()
            title.append(mdGUI.getResources().getString(adjustmentType))
            if (enabled) {
                title
                    .append(" ")
                    .append(account.getCurrencyType().formatFancy(adjustmentType.balanceOfAccount(account), prefs.decimalChar))

                val asOf = adjustmentType.asOfDate(account)
                if (asOf != null) {
                    title
                        .append(" (").append(strings.as_of).append(" ")
                        .append(prefs.shortDateFormatter.format(asOf))
                        .append(")")
                }
            }

            action.name(title.toString())

            actionMenu.add(action)
        }
        // Anchored at the label's bottom edge so the menu opens just under the link.
        actionMenu.show(shortcutLabel, 0, shortcutLabel.height)
    }

    fun showInWindow(parent: Component) {
        border = BorderFactory.createEmptyBorder(20, 20, 20, 20)

        val win = OKButtonWindow(mdGUI, parent, strings.check_num_settings_title, null, 3)
        dialogWindow = win

        // The {account_name} placeholder in the localized title becomes the account's full name.
        win.setTitle(strings.adjustment_win_title.replace("{account_name}", account.fullAccountName, false))
        win.setInputPanel(this)
        win.setEscapeKeyCancels(false)
        // Size and position are remembered under this key, starting at 400 by 220.
        win.setRememberSizeLocationKeys("adjustment_settings", null, Dimension(400, 220))

        win.buttonPanel.setOKAction(MDAction.make(strings.adjustment_save).callback {
            // The window hides only on a true result, and saveAdjustment always returns true.
            if (saveAdjustment()) {
                dialogWindow?.setVisible(false)
            }

        })

        win.setVisible(true)
    }

    /**
     * Adds to the existing adjustment rather than replacing it. Example: an existing adjustment of
     * 100, an actual balance of 1200 and a target of 1500 give 300 new and 400 stored.
     */
    fun saveAdjustment(): Boolean {
        val targetBalance = targetBalanceField.value
        val currentAdjustment = account.getBalanceAdjustment()
        val actual = if (includeFutureBox.isSelected) { account.getBalance() } else { account.getCurrentBalance() }

        val newAdjustment = targetBalance - actual

        val adjustedAdjustment = newAdjustment + currentAdjustment

        // The setter sits between beginModification and finishModification, and the finished
        // change is handed to the undo manager.
        val change = UndoableChange()
        change.beginModification(account)
        account.setBalanceAdjustment(adjustedAdjustment)
        change.finishModification(account)
        mdGUI.undoManager.recordChange(change)
        return true
    }
}

/**
 * Text ending in ": " is kept as is; "Amount" and "Amount:" both become "Amount: ".
 */
private fun String.labelify(): String {
    if (this.endsWith(": ")) { return this; }
    if (this.trim().endsWith(":")) { return this.trim() + " "; }
    return this + ": "
}
