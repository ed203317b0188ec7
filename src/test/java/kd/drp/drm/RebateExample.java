/*
 * Runs one customer's rebate through its life in a fixed order: a rebate bill funds an account, an
 * order occupies 120, the order is paid, a return order gives 50 back, and a second bill goes to
 * the advance balance instead. Each step works on what the previous one left, so the steps cannot
 * be reordered. After each, print lists the customer's accounts so the figures can be followed.
 * The code rules and user are set first; without the account code rule the tests expect conversion
 * to throw.
 */
package kd.drp.drm;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.drm.business.handle.RebateACTHandle;
import kd.drp.drm.business.model.OrderRebate;
import kd.drp.mdr.common.util.DateUtil;

/**
 * A business day of one customer's rebate, run on the platform's stand-in (stubs/).
 */
public class RebateExample {
    /**
     * Every bill, order and return below uses these same four ids, so they all meet the same
     * accounts.
     */
    private static final Long OWNER = 100L;
    private static final Long CUSTOMER = 200L;
    private static final Long ACCOUNT_TYPE = 300L;
    private static final Long CURRENCY = 400L;

    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1L);
        CodeRuleServiceHelper.setCodeRule("drm_account", new CodeRuleInfo("ACT-"));
        CodeRuleServiceHelper.setCodeRule("drm_account_detail", new CodeRuleInfo("DTL-"));
        RebateACTHandle handle = new RebateACTHandle();

        // Both rows share one period, yesterday to 30 days on, and the tests expect rows of one
        // period to fill a single account, here 300 + 200 = 500.
        handle.rebateBill2RebateACT(rebateBill("RB-001", 300, 200));
        print("rebate bill RB-001 (300 + 200) to rebate account");
        // Prints the totals map as returned; the tests read balance, unusedamount and
        // orderusedamount from it.
        System.out.println("my account: " + RebateACTHandle.getAccountBalance4MyAccount(OWNER, CUSTOMER));

        OrderRebate order = new OrderRebate();
        order.setOwnerId(OWNER);
        order.setCustomerId(CUSTOMER);
        order.setAccountTypeId(ACCOUNT_TYPE);
        order.setCurrencyId(CURRENCY);
        // 120 fits within the 500 the bill put in; occupying more than the accounts hold is
        // expected to throw.
        order.setUsedRebate(new BigDecimal("120"));
        order.setSourceBillId("9001");
        order.setSourceBillNo("SO-9001");
        handle.occupyDetail(Collections.singletonList(order));
        print("order SO-9001 occupies 120");

        // Payment is keyed by the source bill id set above, not by the bill number.
        List<String> orderIds = Collections.singletonList("9001");
        handle.occupy2PayDetail(orderIds);
        print("order SO-9001 paid");

        DynamicObject returnOrder = BusinessDataServiceHelper.newDynamicObject("mdr_returnorder");
        returnOrder.set("billno", "RO-001");
        returnOrder.set("owner", OWNER);
        returnOrder.set("customer", CUSTOMER);
        returnOrder.set("currency", CURRENCY);
        returnOrder.set("rebateaccounttype", ACCOUNT_TYPE);
        returnOrder.set("currentbackrebamount", new BigDecimal("50"));
        // The entry's srcbillnumber names the order by its bill number SO-9001, as the tests'
        // return orders do.
        returnOrder.getDynamicObjectCollection("itementry").addNew().set("srcbillnumber", "SO-9001");
        // Saved first so the return order has a primary key; the audit takes ids as strings.
        SaveServiceHelper.save(new DynamicObject[] {returnOrder});
        handle.returnOrderAudit2RebateACT(Arrays.asList(returnOrder.getPkValue().toString()));
        print("return order RO-001 audited, 50 back");

        // This bill goes to the advance balance rather than to a rebate account, so in a fresh run
        // the balance read next is 80.
        handle.rebateBill2AdvanceACT(rebateBill("RB-002", 80));
        DynamicObject balance = QueryServiceHelper.queryOne("mdr_money_balance", "balance",
            new QFilter("owner", "=", OWNER).and("customer", "=", CUSTOMER).toArray());
        System.out.println("rebate bill RB-002 (80) to advance: advance balance " + balance.get("balance"));
    }

    /** A saved rebate bill whose detail rows run from yesterday to a month on. */
    private static DynamicObject rebateBill(String billNo, int... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("drm_rebatebill");
        bill.set("billno", billNo);
        // Bills start in status C; the tests expect conversion to change it and leave it unchanged
        // on failure.
        bill.set("billstatus", "C");
        bill.set("owner", OWNER);
        bill.set("customer", CUSTOMER);
        bill.set("accounttype", ACCOUNT_TYPE);
        bill.set("currency", CURRENCY);
        DynamicObjectCollection detail = bill.getDynamicObjectCollection("detail");
        // Each amount becomes one detail row over the same period, so all of one bill's rows fall
        // into one account.
        for (int amount : amounts) {
            DynamicObject row = detail.addNew();
            row.set("amount", new BigDecimal(amount));
            row.set("fromdate", day(-1));
            row.set("todate", day(30));
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /**
     * Offset in days from the start of today, so -1 is yesterday at midnight; Calendar carries
     * over month ends.
     */
    private static Date day(int offset) {
        Calendar day = Calendar.getInstance();
        day.setTime(DateUtil.getNowDate());
        day.add(Calendar.DAY_OF_MONTH, offset);
        return day.getTime();
    }

    /**
     * Lists every account of this owner and customer, whatever its type or currency, in the order
     * the query returns them.
     */
    private static void print(String step) {
        System.out.println(step + ":");
        for (DynamicObject account : QueryServiceHelper.query("drm_account",
            "number,balance,unusedamount,orderusedamount,usedamount",
            new QFilter("owner", "=", OWNER).and("customer", "=", CUSTOMER).toArray())) {
            System.out.println("  account " + account.get("number") + ": balance " + account.getBigDecimal("balance")
                + ", unused " + account.getBigDecimal("unusedamount") + ", orderused "
                + account.getBigDecimal("orderusedamount") + ", used " + account.getBigDecimal("usedamount"));
        }
    }
}
