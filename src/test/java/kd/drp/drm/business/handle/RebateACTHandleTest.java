/*
 * Checks RebateACTHandle end to end: conversion of rebate bills into accounts or the advance
 * balance, occupation and payment of rebate by orders and their reversal, the balance queries, and
 * the audit and unaudit of return orders. setUp gives every test fresh owner and customer ids from
 * a shared counter, so rows left by other tests never pass its filters, and registers the code
 * rules conversion needs. Helpers build and save bills, orders and return orders, and read results
 * back as compact strings such as "80,20", so each expectation is a single assertEquals.
 */
package kd.drp.drm.business.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.drm.business.model.OrderRebate;
import kd.drp.mdr.common.util.DateUtil;

/**
 * The jobs of RebateACTHandle on the platform's stand-in; each test has its own owner and customer.
 */
public class RebateACTHandleTest {
    /**
     * One static counter for every owner, customer, bill number and order id the tests make, so
     * none repeats within a run.
     */
    private static final AtomicLong IDS = new AtomicLong(1000000L);
    private static final Long TYPE = 31L;
    private static final Long OTHER_TYPE = 32L;
    private static final Long CURRENCY = 41L;

    private RebateACTHandle handle;
    private Long owner;
    private Long customer;

    @Before
    public void setUp() {
        RequestContext.get().setCurrUserId(7L);
        CodeRuleServiceHelper.setCodeRule("drm_account", new CodeRuleInfo("ACT-"));
        CodeRuleServiceHelper.setCodeRule("drm_account_detail", new CodeRuleInfo("DTL-"));
        owner = IDS.incrementAndGet();
        customer = IDS.incrementAndGet();
        handle = new RebateACTHandle();
    }

    @Test
    public void advanceBillGivesAReceiptPerRowAndRaisesTheBalance() {
        DynamicObject bill = bill(TYPE, row(100, -1, 10), row(-20, -1, 10));
        handle.rebateBill2AdvanceACT(bill);

        String no = bill.getString("billno");
        // One receipt per detail row, numbered by the bill number, a dash and the row's seq; the
        // test expects type 0 for the 100 row and 1 for the -20 row, and a balance of 100 - 20 =
        // 80.
        assertEquals(no + "-1:0:100," + no + "-2:1:-20", rows("mdr_money_receivingbill", "number,receivingtype,amount",
            new QFilter("orderid", "=", bill.getPkValue())));
        assertEquals("80", rows("mdr_money_balance", "balance", mine()));
        assertEquals("E:3", status(bill));
    }

    @Test
    public void advanceBillWithoutRowsChangesNothing() {
        DynamicObject bill = bill(TYPE);
        handle.rebateBill2AdvanceACT(bill);

        // An empty string means no balance row exists at all; status stays C and the settlement
        // type is never set, so it reads null.
        assertEquals("", rows("mdr_money_balance", "balance", mine()));
        assertEquals("C:null", status(bill));
    }

    @Test
    public void rebateBillMakesAnAccountPerPeriodThenRaisesIt() {
        DynamicObject bill = bill(TYPE, row(50, -1, 10), row(30, -1, 10), row(20, -1, 20));
        handle.rebateBill2RebateACT(bill);

        // The 50 and 30 rows share a period and so one account, 50 + 30 = 80, while the row ending
        // on day 20 gets its own; figures sort by todate, so the 80 account comes first.
        assertEquals("80,20", figures("balance"));
        assertEquals("80,20", figures("unusedamount"));
        // Still one detail per bill row, not one per account.
        assertEquals("50:3:1,30:3:1,20:3:1", details(bill.getPkValue()));
        assertEquals("E:2", status(bill));

        // A later bill with the same period, type and currency raises the existing account, 80 +
        // 10 = 90, rather than adding a third.
        handle.rebateBill2RebateACT(bill(TYPE, row(10, -1, 10)));
        assertEquals("90,20", figures("balance"));
    }

    @Test
    public void rebateBillWithoutAccountCodeRuleThrowsAndSavesNothing() {
        // With no account code rule the conversion must fail before saving anything: no account,
        // no detail, bill status untouched.
        CodeRuleServiceHelper.setCodeRule("drm_account", null);
        DynamicObject bill = bill(TYPE, row(50, -1, 10));
        try {
            handle.rebateBill2RebateACT(bill);
            fail();
        } catch (KDBizException expected) {
            assertEquals("", figures("balance"));
            assertEquals("", details(bill.getPkValue()));
            assertEquals("C:null", status(bill));
        }
    }

    @Test
    public void rebateBillWaitsForTheLockThatOccupationTakes() throws InterruptedException {
        DynamicObject bill = bill(TYPE, row(50, -1, 10));
        // The key must match the one the handle builds from owner, customer, account type and
        // currency, joined without separators; with another key the conversion would run straight
        // through and fail the isAlive check.
        DLock lock = DLock.createReentrant("/drp/drm/updaterebateact" + owner + customer + TYPE + CURRENCY, "test");
        assertTrue(lock.tryLock(0));
        Thread conversion = new Thread(() -> handle.rebateBill2RebateACT(bill));
        try {
            conversion.start();
            // A thread still alive after 300 ms with no balance written shows the conversion is
            // waiting, not done.
            conversion.join(300);
            assertTrue(conversion.isAlive());
            assertEquals("", figures("balance"));
        } finally {
            // Unlocked in finally, so a failed assertion still frees the conversion thread.
            lock.unlock();
        }
        // No timeout here: once the lock is free the conversion must finish and write 50.
        conversion.join();
        assertEquals("50", figures("balance"));
    }

    @Test
    public void occupyTakesFromTheAccountEndingFirst() {
        accounts(30, 50);
        String order = occupy(60);

        // 60 takes all 30 of the account ending on day 1, then the remaining 30 from the one
        // ending on day 2, leaving 50 - 30 = 20.
        assertEquals("0,20", figures("unusedamount"));
        assertEquals("30,30", figures("orderusedamount"));
        // One negative detail per account drawn on, so one order can have several.
        assertEquals("-30:2:2,-30:2:2", details(order));
    }

    @Test
    public void occupyBeyondTheAccountsOrWithoutAccountValidTodayThrowsAndKeepsThem() {
        accounts(30, 50);
        // An account of the other type that ended yesterday; it sorts first by todate, hence the
        // leading 40 below.
        handle.rebateBill2RebateACT(bill(OTHER_TYPE, row(40, -10, -1)));
        OrderRebate expiredOnly = order("1", 10);
        expiredOnly.setAccountTypeId(OTHER_TYPE);
        // 90 exceeds the 30 + 50 available, and 10 of the other type finds only the expired
        // account; both must throw and leave no partial draw behind.
        for (OrderRebate order : Arrays.asList(order("1", 90), expiredOnly)) {
            try {
                handle.occupyDetail(Collections.singletonList(order));
                fail();
            } catch (KDBizException expected) {
                assertEquals("40,30,50", figures("unusedamount"));
                assertEquals("0,0,0", figures("orderusedamount"));
            }
        }
    }

    @Test
    public void aSecondOrderStartsWhereTheFirstLeftOff() {
        accounts(30, 50);
        String second = String.valueOf(IDS.incrementAndGet());
        // Both orders in one call: the first takes 20 of account 1, leaving 10, so the second
        // takes those 10 and then 20 from account 2, leaving 30.
        handle.occupyDetail(Arrays.asList(order(String.valueOf(IDS.incrementAndGet()), 20), order(second, 30)));

        assertEquals("0,30", figures("unusedamount"));
        assertEquals("30,20", figures("orderusedamount"));
        assertEquals("-10:2:2,-20:2:2", details(second));
    }

    @Test
    public void occupy2PayMovesOrderUsedToUsed() {
        accounts(30, 50);
        String order = pay(60);
        handle.occupy2PayDetail(Collections.singletonList(order));

        assertEquals("0,0", figures("orderusedamount"));
        assertEquals("30,30", figures("usedamount"));
        assertEquals("0,20", figures("unusedamount"));
        // The order still has exactly two details with the same amounts, now of type 1 instead of
        // 2; unused is untouched by payment.
        assertEquals("-30:1:2,-30:1:2", details(order));
    }

    @Test
    public void delOccupyGivesTheOccupationBack() {
        accounts(30, 50);
        String order = occupy(60);
        handle.delOccupyDetailBySourceBillIds(Collections.singletonList(order));

        assertEquals("30,50", figures("unusedamount"));
        assertEquals("0,0", figures("orderusedamount"));
        // Removing the occupation deletes its details as well as restoring the amounts.
        assertEquals("", details(order));
    }

    @Test
    public void delPayGivesThePaymentBack() {
        accounts(30, 50);
        String order = pay(60);
        handle.delPayDetailBySourceBillIds(Collections.singletonList(order));

        assertEquals("30,50", figures("unusedamount"));
        assertEquals("0,0", figures("usedamount"));
        assertEquals("", details(order));
    }

    @Test
    public void aSourceBillIdThatIsNoNumberThrowsAndChangesNothing() {
        accounts(30, 50);
        String order = occupy(60);
        try {
            // The valid id comes first, so the test proves nothing of it is kept once the later id
            // fails.
            handle.occupy2PayDetail(Arrays.asList(order, "SO-1"));
            fail();
        } catch (KDBizException expected) {
            assertEquals("30,30", figures("orderusedamount"));
            assertEquals("0,0", figures("usedamount"));
            assertEquals("-30:2:2,-30:2:2", details(order));
        }
    }

    @Test
    public void myAccountTotalsLeaveExpiredAccountsOut() {
        handle.rebateBill2RebateACT(bill(TYPE, row(50, -1, 10), row(20, -10, -1)));
        occupy(10);

        // The expired account's 20 is left out of all three totals: unused 50 - 10 = 40, balance
        // 50, order-used 10.
        Map<String, BigDecimal> amounts = RebateACTHandle.getAccountBalance4MyAccount(owner, customer);
        assertEquals("40:50:10", plain(amounts.get("unusedamount")) + ":" + plain(amounts.get("balance")) + ":"
            + plain(amounts.get("orderusedamount")));
    }

    @Test
    public void orderBalanceIsPerAccountType() {
        handle.rebateBill2RebateACT(bill(TYPE, row(50, -1, 10)));
        handle.rebateBill2RebateACT(bill(OTHER_TYPE, row(20, -1, 10)));

        // Keys are account type ids as strings, each holding that type's balance, 50 and 20 here.
        Map<String, BigDecimal> balances = RebateACTHandle.getAllAccountBalance4Order(owner, customer, CURRENCY);
        assertEquals(2, balances.size());
        assertEquals("50", plain(balances.get(TYPE.toString())));
        assertEquals("20", plain(balances.get(OTHER_TYPE.toString())));
    }

    @Test
    public void returnAuditGivesBackInProportionToWhatEachAccountPaid() {
        accounts(60, 50);
        String returnOrder = returnOrder(pay(100), 50);
        // This later occupation empties account 2, from 10 to 0, so the unused figures below come
        // only from the return.
        occupy(10);
        handle.returnOrderAudit2RebateACT(Collections.singletonList(returnOrder));

        // The order paid 60 from account 1 and 40 from account 2, so returning 50 splits 50 ×
        // 60/100 = 30 and 50 × 40/100 = 20, taken off used and put back into unused.
        assertEquals("30,20", figures("usedamount"));
        assertEquals("30,20", figures("unusedamount"));
        assertEquals("30:3:3,20:3:3", details(returnOrder));
    }

    @Test
    public void returnUnauditUndoesTheAudit() {
        accounts(60, 40);
        List<String> returnOrder = Collections.singletonList(returnOrder(pay(100), 50));
        handle.returnOrderAudit2RebateACT(returnOrder);
        handle.returnOrderUnAudit2RebateACT(returnOrder);

        assertEquals("60,40", figures("usedamount"));
        assertEquals("0,0", figures("unusedamount"));
        // Unaudit keeps the audit's details and adds negating ones of type 1, so the return's
        // details sum to zero and the figures return to before the audit.
        assertEquals("30:3:3,20:3:3,-30:1:3,-20:1:3", details(returnOrder.get(0)));
    }

    @Test
    public void returnOfThePaidTotalGivesEachAccountWhatItPaidAlsoInSeveralDetails() {
        accounts(50, 50);
        String order = String.valueOf(IDS.incrementAndGet());
        // Three lines of one order: 30 and 20 from account 1, emptying it, then 50 from account 2,
        // so each account pays 50.
        handle.occupyDetail(Arrays.asList(order(order, 30), order(order, 20), order(order, 50)));
        handle.occupy2PayDetail(Collections.singletonList(order));

        String whole = returnOrder(order, 100);
        String half = returnOrder(order, 50);
        handle.returnOrderAudit2RebateACT(Arrays.asList(whole, half));
        assertEquals("50:3:3,50:3:3", details(whole));
        // The test expects shares from what each account paid, summed over its details: 100
        // returns 50 each and 50 returns 25 each.
        assertEquals("25:3:3,25:3:3", details(half));
    }

    @Test
    public void returnWithoutReturnedRebateChangesNothing() {
        accounts(60);
        String returnOrder = returnOrder(pay(60), 0);
        handle.returnOrderAudit2RebateACT(Collections.singletonList(returnOrder));

        assertEquals("60", figures("usedamount"));
        // A return of 0 writes no detail and leaves used at 60.
        assertEquals("", details(returnOrder));
    }

    /**
     * The amount, then the first and last valid day as offsets from today; negative days lie in
     * the past.
     */
    private static int[] row(int amount, int fromDay, int toDay) {
        return new int[] {amount, fromDay, toDay};
    }

    /** A saved rebate bill of this test's customer; a row is its amount and its days from today. */
    private DynamicObject bill(Long accountType, int[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("drm_rebatebill");
        bill.set("billno", "RB-" + IDS.incrementAndGet());
        bill.set("billstatus", "C");
        bill.set("owner", owner);
        bill.set("customer", customer);
        bill.set("accounttype", accountType);
        bill.set("currency", CURRENCY);
        for (int[] row : rows) {
            DynamicObject detail = bill.getDynamicObjectCollection("detail").addNew();
            detail.set("amount", new BigDecimal(row[0]));
            Calendar day = Calendar.getInstance();
            day.setTime(DateUtil.getNowDate());
            day.add(Calendar.DAY_OF_MONTH, row[1]);
            detail.set("fromdate", day.getTime());
            // Moves by the difference to get from the first day to the last, so row(20, -10, -1)
            // runs from ten days ago to yesterday.
            day.add(Calendar.DAY_OF_MONTH, row[2] - row[1]);
            detail.set("todate", day.getTime());
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /** Accounts valid today holding these unused amounts, the first ending first. */
    private void accounts(int... unused) {
        int[][] rows = new int[unused.length][];
        for (int i = 0; i < unused.length; i++) {
            // Account i ends i + 1 days on, giving each amount its own period and so its own
            // account; accounts(30, 50) ends the 30 tomorrow and the 50 in two days.
            rows[i] = row(unused[i], -1, i + 1);
        }
        handle.rebateBill2RebateACT(bill(TYPE, rows));
    }

    /**
     * One order line of this test's customer in TYPE and CURRENCY, with bill number SO- plus its
     * id, which returnOrder's srcbillnumber repeats.
     */
    private OrderRebate order(String orderId, int usedRebate) {
        OrderRebate order = new OrderRebate();
        order.setOwnerId(owner);
        order.setCustomerId(customer);
        order.setAccountTypeId(TYPE);
        order.setCurrencyId(CURRENCY);
        order.setUsedRebate(new BigDecimal(usedRebate));
        order.setSourceBillId(orderId);
        order.setSourceBillNo("SO-" + orderId);
        return order;
    }

    /** A new order occupying this rebate; its id. */
    private String occupy(int usedRebate) {
        String orderId = String.valueOf(IDS.incrementAndGet());
        handle.occupyDetail(Collections.singletonList(order(orderId, usedRebate)));
        return orderId;
    }

    /** A new order that occupied and paid this rebate; its id. */
    private String pay(int usedRebate) {
        String orderId = occupy(usedRebate);
        handle.occupy2PayDetail(Collections.singletonList(orderId));
        return orderId;
    }

    /** A saved return order of the order, giving back this rebate; its id. */
    private String returnOrder(String orderId, int rebate) {
        DynamicObject returnOrder = BusinessDataServiceHelper.newDynamicObject("mdr_returnorder");
        returnOrder.set("billno", "RO-" + IDS.incrementAndGet());
        returnOrder.set("owner", owner);
        returnOrder.set("customer", customer);
        returnOrder.set("currency", CURRENCY);
        returnOrder.set("rebateaccounttype", TYPE);
        returnOrder.set("currentbackrebamount", new BigDecimal(rebate));
        // Names the order by the same SO- bill number order() gives it.
        returnOrder.getDynamicObjectCollection("itementry").addNew().set("srcbillnumber", "SO-" + orderId);
        SaveServiceHelper.save(new DynamicObject[] {returnOrder});
        return returnOrder.getPkValue().toString();
    }

    private QFilter mine() {
        return new QFilter("owner", "=", owner).and("customer", "=", customer);
    }

    /** One figure of this customer's accounts, by todate. */
    private String figures(String col) {
        List<String> figures = new ArrayList<String>();
        // Sorted by todate ascending, so positions match account end dates; no accounts gives an
        // empty string.
        for (DynamicObject account : BusinessDataServiceHelper.load("drm_account", col, mine().toArray(), "todate ASC")) {
            figures.add(plain(account.getBigDecimal(col)));
        }
        return String.join(",", figures);
    }

    /** The details of a source bill as amount:amounttype:sourcebilltype. */
    private String details(Object sourceBillId) {
        return rows("drm_account_detail", "rebateamount,amounttype,sourcebilltype",
            new QFilter("sourcebillid", "=", sourceBillId));
    }

    /**
     * billstatus:settmenttype as stored now, read by id, not from the object in hand.
     */
    private String status(DynamicObject bill) {
        return rows("drm_rebatebill", "billstatus,settmenttype", new QFilter("id", "=", bill.getPkValue()));
    }

    /**
     * Values of one row join with ':' and rows with ','; decimals go through plain, other values
     * through String.valueOf, so an unset field shows as null.
     */
    private static String rows(String entity, String cols, QFilter filter) {
        List<String> rows = new ArrayList<String>();
        for (DynamicObject row : QueryServiceHelper.query(entity, cols, filter.toArray())) {
            List<String> values = new ArrayList<String>();
            for (String col : cols.split(",")) {
                Object value = row.get(col);
                values.add(value instanceof BigDecimal ? plain((BigDecimal) value) : String.valueOf(value));
            }
            rows.add(String.join(":", values));
        }
        return String.join(",", rows);
    }

    private static String plain(BigDecimal amount) {
        // 80.00 shows as 80, and 100 stays 100 instead of the 1E+2 that stripTrailingZeros alone
        // gives.
        return amount.stripTrailingZeros().toPlainString();
    }
}
