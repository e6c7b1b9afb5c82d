package com.zaltaria.pelnovia.model;

/**
 * The next payment of a loan account: the interest is the rate's share for one payment period of
 * the amount owed (the loan's balance), and the principal is the rest of the payment.
 */
public class PaymentSchedule
{
	private final long nxtPrincipal;
	private final long nxtInterest;

	PaymentSchedule(Account loan) {
		double rate = Double.parseDouble(loan.getParameter("interest_rate", "0")) / 100;
		int paymentsPerYear = Integer.parseInt(loan.getParameter("pmts_per_year", "12"));
		long payment = Long.parseLong(loan.getParameter("pmt_amount", "0"));
		nxtInterest = Math.round(Math.abs(loan.getBalance()) * rate / paymentsPerYear);
		nxtPrincipal = payment - nxtInterest;
	}

	public long getNxtPrincipal() {
		return nxtPrincipal;
	}

	public long getNxtInterest() {
		return nxtInterest;
	}
}
