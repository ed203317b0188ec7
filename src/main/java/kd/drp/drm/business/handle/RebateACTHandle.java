/*
 * Maintains rebate accounts and their detail records. Approved rebate bills become either
 * receiving bills plus a customer balance update, or credits on rebate accounts that each cover a
 * date period. Orders reserve rebate from accounts that are current today. Later source-bill
 * actions either turn reserved amounts into used ones or undo them, by deleting details and
 * recomputing account amounts. Return orders give used rebate back in proportion to what each
 * account paid. Each write path runs under TX.required, and paths that change account amounts take
 * a reentrant distributed lock keyed by owner, customer, account type and currency, so concurrent
 * work on the same account set is serialized.
 */
package kd.drp.drm.business.handle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.drm.business.model.OrderRebate;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.handler.BalanceHandler;
import kd.drp.mdr.common.util.DateUtil;
import kd.drp.mdr.common.util.UserUtil;

/**
 * @desc 返利账户、账户流水操作
 */
public class RebateACTHandle {
    /**
     * Used only to record the cause when moving a rebate bill onto rebate accounts fails, before
     * that error is replaced by a localized retry message.
     */
    private static Log logger = LogFactory.getLog(RebateACTHandle.class);

    /**
     * Every lock key is this prefix followed by the owner, customer, account type and currency
     * values, appended by getDLockKey.
     */
    private static final String DLOCK_KEY_PREFIX = "/drp/drm/updaterebateact";
    // 3分钟
    private static final long WAIT_TIME = 1000 * 60 * 3;
    /**
     * Localized label attached to every distributed lock created here; all lock kinds in this
     * class share the same text.
     */
    private static String getDLockMsg() {
        return ResManager.loadKDString("更新或创建返利账户", "RebateACTHandle_0",
            "drp-drm-business", new Object[0]);
    }

    /**
     * Captured once when the instance is built, so every record created or modified through one
     * instance gets the same user and the same timestamp in its creator, approver, modifier and
     * date fields.
     */
    private final Object userId = UserUtil.getUserID();
    private final Object now = new Date();

    /**
     * Property paths through a detail's account reference; queryDetailDataSet selects them as
     * columns and the row readers use them as keys.
     */
    private static final String ACCOUNT = "account.id";
    private static final String OWNER = "account.owner.id";
    private static final String CUSTOMER = "account.customer.id";
    private static final String CURRENCY = "account.currency.id";
    private static final String ACCOUNT_TYPE ="account.accounttype.id";

    /**
     * 返利单转预收款单
     * 
     * @param rebateBill 返利单
     */
    public void rebateBill2AdvanceACT(DynamicObject rebateBill) {
        // The tag names the transaction scope; any failure inside marks it for rollback and is
        // rethrown with the bill number and the original message.
        String tag = RebateACTHandle.class.getName() + ".rebateBill2AdvanceACT";
        // 需要开启事务
        try (TXHandle tx = TX.required(tag)) {
            try {
                doRebateBill2AdvanceACT(rebateBill);
            } catch (Exception e) {
                tx.markRollback();
                String billNo = rebateBill.getString("billno");
                throw new KDBizException(String.format(
                    ResManager.loadKDString("返利单【%s】转预收款失败：%s", "RebateACTHandle_1",
                        "drp-drm-business", new Object[0]),
                    billNo, e.getMessage()));
            }
        }
    }

    /**
     * Builds one receiving bill per rebate bill detail and totals the detail amounts. It marks the
     * bill status "E" with settlement type "3" and passes the total to BalanceHandler for the
     * bill's owner and customer, then saves. A bill with no details returns at once and its status
     * is left unchanged.
     */
    private void doRebateBill2AdvanceACT(DynamicObject rebateBill) {
        DynamicObjectCollection details = rebateBill.getDynamicObjectCollection("detail");
        if (details.size() == 0) {
            return;
        }
        // Running total handed to the balance update; negative detail amounts lower it, so details
        // of 100 and -30 give 70.
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObject[] advanceDetailArr = new DynamicObject[details.size()];
        DynamicObject advanceDetail = null;

        int len = details.size();
        for (int i = 0; i < len; i++) {
            advanceDetail = newAdvanceDetail(rebateBill, details.get(i));
            amount = amount.add(details.get(i).getBigDecimal("amount"));
            advanceDetailArr[i] = advanceDetail;
        }

        Object ownerId = rebateBill.getDynamicObject("owner").get("id");
        Object customerId = rebateBill.getDynamicObject("customer").get("id");
        // Status and settlement type are set in memory only; the bill is saved last, after the
        // receiving bills.
        rebateBill.set("billstatus", "E");
        rebateBill.set("settmenttype", "3");
        BalanceHandler.updateBalance(ownerId, customerId, amount, null);

        SaveServiceHelper.save(advanceDetailArr);
        SaveServiceHelper.save(new DynamicObject[] {rebateBill});
    }

    /**
     * Copies one detail into a new receiving bill with approver, approve time and status "C"
     * already filled in, linked back to the rebate bill through orderid and ordertype "rebate".
     */
    private DynamicObject newAdvanceDetail(DynamicObject rebateBill, DynamicObject detail) {
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("mdr_money_receivingbill");
        BigDecimal amount = detail.getBigDecimal("amount");

        info.set("amount", amount);
        info.set("currency", rebateBill.getDynamicObject("currency"));
        // Negative amounts get receiving type "1", zero and positive amounts get "0"; for example
        // -30 gives "1" and 0 gives "0".
        info.set("receivingtype", amount.compareTo(BigDecimal.ZERO) < 0 ? "1" : "0");
        info.set("paymenttype", "0");
        info.set("paymentchannel", "0");
        info.set("isaddnew", "0");
        info.set("isrefund", "0");

        info.set("approverid", this.userId);
        info.set("creatorid", this.userId);
        info.set("approvetime", this.now);
        info.set("createtime", this.now);
        info.set("paymenttime", this.now);
        info.set("status", "C");
        info.set("remark", ResManager.loadKDString("返利单转预收款", "RebateACTHandle_2",
            "drp-drm-business", new Object[0]));
        info.set("owner", rebateBill.getDynamicObject("owner"));
        info.set("contactscustomer", rebateBill.getDynamicObject("customer"));

        info.set("orderid", rebateBill.get("id").toString());
        info.set("ordertype", "rebate");

        // A code rule for the receiving bill entity wins; without one the number falls back to
        // bill number, dash and detail sequence, so bill RB001 with detail seq 2 gives "RB001-2".
        Object no = getAdvanceDetailNO(info);
        if (no == null) {
            no = rebateBill.getString("billno") + "-" + detail.get("seq");
        }
        info.set("number", no);
        return info;
    }
    /**
     * Returns null rather than failing when no code rule is configured, which lets
     * newAdvanceDetail use its fallback; the account and detail numbering methods below throw in
     * that case instead.
     */
    private Object getAdvanceDetailNO(DynamicObject detail) {
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(detail.getDataEntityType().getName(), detail, null);
        if (codeRuleInfo != null) {
            return CodeRuleServiceHelper.getNumber(codeRuleInfo, detail);
        }
        return null;
    }

    /**
     * Wraps doRebateBill2RebateACT in a required transaction; any failure, including a lock
     * timeout, marks it for rollback and is rethrown with the bill number and the inner message.
     */
    public void rebateBill2RebateACT(DynamicObject rebateBill) {
        String tag = RebateACTHandle.class.getName() + ".rebateBill2RebateACT";
        try (TXHandle tx = TX.required(tag)) {
            try {
                doRebateBill2RebateACT(rebateBill);
            } catch (Exception e) {
                tx.markRollback();
                String billNo = rebateBill.getString("billno");
                throw new KDBizException(String.format(
                    ResManager.loadKDString("返利单【%s】转返利账户失败：%s", "RebateACTHandle_3",
                        "drp-drm-business", new Object[0]),
                    billNo, e.getMessage()));
            }
        }
    }

    /**
     * 获取分布式锁
     * 
     * @param rebateBill 返利单
     * @return
     */
    private DLock getDlockByRebateBill(DynamicObject rebateBill) {
        // Builds the same key values that handFt filters on. A missing account type becomes 0L, so
        // a bill without a type both locks and queries the type-0 accounts. Owner, customer and
        // currency are read directly and must be present.
        Object ownerId = rebateBill.getDynamicObject("owner").get("id");
        Object customerId = rebateBill.getDynamicObject("customer").get("id");
        DynamicObject accountType = rebateBill.getDynamicObject("accounttype");
        Object accounttypeId = accountType == null ? 0L : accountType.get("id");
        Object currencyId = rebateBill.getDynamicObject("currency").get("id");
        DLock lock = DLock.createReentrant(getDLockKey(ownerId,customerId,accounttypeId,currencyId),
            getDLockMsg());
        return lock;
    }
    /**
     *
     * @param ownerId 业务组织
     * @param currencyId 币别
     * @return
     */
    private String getDLockKey(Object ownerId,Object customerId,Object accounttypeId,Object currencyId) {
        // Values are appended in a fixed order with no delimiter; owner 1, customer 2, type 0 and
        // currency 3 give the prefix followed by "1203". Every caller passes them in this order,
        // so work on the same account set ends up waiting on the same key.
        return new StringBuffer(DLOCK_KEY_PREFIX).append(ownerId).append(customerId).append(accounttypeId).append(currencyId).toString();
    }
    /**
     * 返利单转返利账户
     * 
     * @param rebateBill 返利单
     */
    private void doRebateBill2RebateACT(DynamicObject rebateBill) {
        // The lock covers the whole owner, customer, type and currency set rather than one
        // account, so every period of that set is serialized together.
        DLock lock = getDlockByRebateBill(rebateBill);
        // This waits up to WAIT_TIME, which is 180000 ms. If the lock is not obtained, the timeout
        // exception below is thrown and nothing is changed.
        boolean isLock = lock.tryLock(WAIT_TIME);
        if (isLock) {
            try {
                // Any failure here is logged with its stack trace and replaced by a retry message
                // without the cause; the lock is released in finally on both outcomes.
                afterDLock4RebateACT(rebateBill);
            } catch (Exception e) {
                logger.error("RebateBill2RebateAC error:", e);
                throw new KDBizException(String.format(
                        ResManager.loadKDString("返利单【%s】转返利账户任务失败，建议稍后重试", "RebateACTHandle_14",
                                "drp-drm-business", new Object[0]),
                        rebateBill.get("billno")));
            } finally {
                lock.unlock();
            }
        } else {
            // 超时等待异常
            throw new KDBizException(String.format(
                    ResManager.loadKDString("返利单【%s】转返利账户任务等待超时【%s ms】，建议稍后重试", "RebateACTHandle_4",
                            "drp-drm-business", new Object[0]),
                    rebateBill.get("billno"), WAIT_TIME));
        }
    }


    /**
     * 获取锁后的操作
     * 
     * @param rebateBill 返利单
     */
    private void afterDLock4RebateACT(DynamicObject rebateBill) {
        // Owner, customer, account type and currency filter shared by every period lookup in the
        // loop below.
        QFilter hFs = handFt(rebateBill);

        // Accounts keyed by period, so several detail lines with the same from and to dates
        // resolve to one account object, whether it was loaded or newly built.
        Map<String, DynamicObject> accounts = new HashMap<String, DynamicObject>();
        // Parallel to detailList: position n holds the account of the nth detail, and an account
        // repeats once per detail of its period, which is how handleAmount accumulates them.
        List<DynamicObject> accountList = new ArrayList<DynamicObject>();
        List<DynamicObject> detailList = new ArrayList<DynamicObject>();
        List<DynamicObject> accountSaveList = new ArrayList<DynamicObject>();
        List<DynamicObject> accountUpdateList = new ArrayList<DynamicObject>();
        DynamicObject account = null;
        DynamicObject detail = null;
        DynamicObjectCollection entrys = rebateBill.getDynamicObjectCollection("detail");
        QFilter fs = null;
        for (DynamicObject entry : entrys) {
            // Key is the two dates' millisecond values concatenated as text; both dates must be
            // set on every entry or getTime fails.
            String key = "" + entry.getDate("fromdate").getTime() + entry.getDate("todate").getTime();
            account = accounts.get(key);
            if (account == null) {
                fs = new QFilter("fromdate", "=", entry.get("fromdate")).and("todate", "=", entry.get("todate"))
                    .and(hFs);
                String cols = F7Utils.getSelectCols(new String[] {"id", "number", "balance", "unusedamount",
                    "modifier", "modifydate"});
                // Loads only the columns needed to change amounts and modifier info; a match is
                // reused and stamped as modified, otherwise a new numbered account is built.
                account = BusinessDataServiceHelper.loadSingle("drm_account", cols, fs.toArray());
                if (account == null) {
                    account = newAccount(rebateBill, entry);
                    accountSaveList.add(account);
                } else {
                    setModifyInfo4Account(account);
                    accountUpdateList.add(account);
                }
                accounts.put(key, account);
            }
            accountList.add(account);
            detail = newAccountDetail(rebateBill, account, entry);
            detailList.add(detail);
        }

        // Amounts are applied only after all details exist, so an account shared by several
        // details accumulates in memory before its single save.
        handleAmount(detailList, accountList);

        DynamicObject[] accountSaveArr = accountSaveList.toArray(new DynamicObject[accountSaveList.size()]);
        DynamicObject[] accountUpdateArr = accountUpdateList.toArray(new DynamicObject[accountUpdateList.size()]);
        DynamicObject[] detailArr = detailList.toArray(new DynamicObject[detailList.size()]);
        // 更新返利单状态
        rebateBill.set("billstatus", "E");
        rebateBill.set("settmenttype", "2");
        // 保存数据
        saveRebate2RebateACTInfo(rebateBill, accountSaveArr, accountUpdateArr, detailArr);
    }

    /**
     * 保存返利单转返利账户信息
     * 
     * @param accountSaveArr 保存的账户
     * @param accountUpdateArr 更新的账户
     * @param detailArr 账户流水
     */
    private void saveRebate2RebateACTInfo(DynamicObject rebateBill, DynamicObject[] accountSaveArr,
        DynamicObject[] accountUpdateArr, DynamicObject[] detailArr) {
        // Empty account arrays are skipped; details and the bill are saved unconditionally after
        // the accounts.
        if (accountSaveArr.length > 0) {
            SaveServiceHelper.save(accountSaveArr);
        }
        if (accountUpdateArr.length > 0) {
            SaveServiceHelper.save(accountUpdateArr);
        }
        SaveServiceHelper.save(detailArr);
        SaveServiceHelper.save(new DynamicObject[] {rebateBill});
    }

    /**
     * 处理账户流水与账户余额
     * 
     * @param detailList 账户流水
     * @param accountList 账户集合
     */
    private void handleAmount(List<DynamicObject> detailList, List<DynamicObject> accountList) {
        // Adds each detail's rebate amount to both balance and unused amount of its account. An
        // account with balance 200 and unused 80 and two details of 100 and 50 ends with balance
        // 350 and unused 230, because the same object is updated twice.
        DynamicObject detail = null;
        DynamicObject account = null;
        BigDecimal balance = null;
        BigDecimal unUsedAmount = null;
        int len = detailList.size();
        for (int i = 0; i < len; i++) {
            account = accountList.get(i);
            detail = detailList.get(i);

            balance = account.getBigDecimal("balance");
            unUsedAmount = account.getBigDecimal("unusedamount");
            // 增： 余额、未使用
            balance = balance.add(detail.getBigDecimal("rebateamount"));
            unUsedAmount = unUsedAmount.add(detail.getBigDecimal("rebateamount"));

            account.set("balance", balance);
            account.set("unusedamount", unUsedAmount);
        }
    }

    /**
     * 新创建抵扣返利流水
     * 
     * @param amount 当前op的返利金额
     * @param orderRebate 基础数据
     * @param account 账户
     * @return 返回
     */
    private DynamicObject newDetail4Occupy(BigDecimal amount, OrderRebate orderRebate, DynamicObject account) {
        // Occupy detail: the amount is stored negated with source type "2" and amount type "2", so
        // reserving 30 writes -30; queryDetailDataSet finds these later by amount type "2".
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("drm_account_detail");
        detail.set("account", account);
        detail.set("currency", orderRebate.getCurrencyId());
        detail.set("rebateamount", amount.negate());
        detail.set("sourcebillid", orderRebate.getSourceBillId());
        detail.set("sourcebillno", orderRebate.getSourceBillNo());
        detail.set("sourcebilltype", "2");
        detail.set("amounttype", "2");
        setCreateInfo4NewDetail(detail);
        return detail;
    }

    /**
     * Requires a configured detail code rule; createDetailNumber throws otherwise, which aborts
     * the surrounding operation.
     */
    private void setCreateInfo4NewDetail(DynamicObject detail) {
        detail.set("creater", this.userId);
        detail.set("createdate", this.now);
        detail.set("number", createDetailNumber(detail));
    }

    /**
     * 创建账户流水
     * 
     * @param rebateBill 返利单
     * @param account 账户
     * @param entry 明细
     * @return
     */
    private DynamicObject newAccountDetail(DynamicObject rebateBill, DynamicObject account, DynamicObject entry) {
        // Credit detail for one rebate bill line: the amount as entered, source type "1", amount
        // type "3".
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("drm_account_detail");
        detail.set("account", account);
        detail.set("currency", rebateBill.getDynamicObject("currency"));
        detail.set("rebateamount", entry.getBigDecimal("amount"));
        detail.set("sourcebillid", rebateBill.get("id").toString());
        detail.set("sourcebillno", rebateBill.getString("billno"));
        detail.set("sourcebilltype", "1");
        detail.set("amounttype", "3");

        setCreateInfo4NewDetail(detail);
        return detail;
    }

    /**
     * 创建账户信息
     * 
     * @param rebateBill 返利单
     * @return
     */
    private DynamicObject newAccount(DynamicObject rebateBill, DynamicObject entry) {
        // Owner, customer, type and currency come from the bill and the period from the entry;
        // amounts are filled in afterwards by handleAmount.
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("drm_account");
        account.set("owner", rebateBill.getDynamicObject("owner"));
        account.set("customer",rebateBill.getDynamicObject("customer"));
        account.set("accounttype",rebateBill.getDynamicObject("accounttype"));
        account.set("currency", rebateBill.getDynamicObject("currency"));
        account.set("fromdate", entry.getDate("fromdate"));
        account.set("todate", entry.getDate("todate"));
        setCreateInfo4NewAccount(account);
        return account;
    }

    /**
     * Numbering requires the account code rule; without it createAccountNumber throws and the
     * whole bill fails.
     */
    private void setCreateInfo4NewAccount(DynamicObject account) {
        account.set("creater", this.userId);
        account.set("createdate", this.now);
        account.set("number", createAccountNumber(account));
    }

    private void setModifyInfo4Account(DynamicObject account) {
        account.set("modifier", this.userId);
        account.set("modifydate", this.now);
    }

    /**
     * Matches accounts on owner, customer, account type and currency; the period dates are added
     * by the caller.
     */
    private QFilter handFt(DynamicObject rebateBill) {
        QFilter fs = new QFilter("owner", "=", rebateBill.getDynamicObject("owner").get("id"));
        fs.and("customer", "=", rebateBill.getDynamicObject("customer").get("id"));
        // 未传入账户类型时按0过滤
        Object accountTypeId = 0L;
        DynamicObject accountType = rebateBill.getDynamicObject("accounttype");
        if (accountType != null ){
            accountTypeId = accountType.get("id");
        }
        fs.and("accounttype", "=", accountTypeId);
        fs.and("currency", "=", rebateBill.getDynamicObject("currency").get("id"));
        return fs;
    }

    /**
     * 创建返利账户编码
     * 
     * @param account 返利账户
     * @return 编码
     */
    private String createAccountNumber(DynamicObject account) {
        // Unlike getAdvanceDetailNO, a missing rule is an error here.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(account.getDataEntityType().getName(), account, null);
        if (codeRuleInfo != null) {
            return CodeRuleServiceHelper.getNumber(codeRuleInfo, account);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先配置【返利账户】编码规则",
                "RebateACTHandle_5", "drp-drm-business", new Object[0]));
        }
    }


    /*************************提单一些验证逻辑、做一些操作************************************************************************************************************************************************************************************************************************************************************************************************************************************************/

    /**
     * 占用抵扣 添加账户流水 修改账户信息
     * 
     * @param orderRebates 基础数据
     */
    public void occupyDetail(List<OrderRebate> orderRebates) {
        // Entry point for reserving rebate on orders. All lock groups run inside one required
        // transaction, so a shortage in one group rolls back reservations already made for other
        // groups. Only the inner message is kept in the rethrown error.
        String tag = RebateACTHandle.class.getName() + ".occupyDetail";
        // 需要开启事务
        try (TXHandle tx = TX.required(tag)) {
            try {
                doOccupyDetail(orderRebates);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 按锁进行分组操作
     * 
     * @param orderRebates 数据集
     */
    private void doOccupyDetail(List<OrderRebate> orderRebates) {
        // Orders are grouped by lock key, so each owner, customer, type and currency set is locked
        // once and handled as one batch; groups are visited in HashMap order.
        Map<String,List<OrderRebate>> orderRebateMap = groupByDLockKey(orderRebates);
        for (Map.Entry<String,List<OrderRebate>> orderRebateList: orderRebateMap.entrySet()){
            doOccupyDetailAfterGroup(orderRebateList.getKey(),orderRebateList.getValue());
        }
    }
    private void doOccupyDetailAfterGroup(String key,List<OrderRebate> orderRebates) {
        // Any failure inside, including the shortage error, is replaced by a generic retry
        // message; the lock is released in finally.
        DLock lock = DLock.createReentrant(key, getDLockMsg());
        boolean isLock = lock.tryLock(WAIT_TIME);
        if (isLock) {
            try {
                afterDLock4OccupyDetail(orderRebates);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("订单扣减预占返利金额任务失败，建议稍后再试",
                        "RebateACTHandle_15", "drp-drm-business", new Object[0]));
            } finally {
                lock.unlock();
            }
        } else {
            // 超时等待异常
            throw new KDBizException(String.format(
                    ResManager.loadKDString("订单扣减预占返利金额任务等待超时【%s ms】，建议稍后再试", "RebateACTHandle_6",
                            "drp-drm-business", new Object[0]),
                    WAIT_TIME));
        }
    }

    /**
     * 获取锁后的操作
     *
     * @param orderRebates 订单中需要提交的信息（订单-基础数据模型）
     */
    private void afterDLock4OccupyDetail(List<OrderRebate> orderRebates) {
        // All orders of the group share one account array, loaded for the first order, and one
        // running offset. Because the group shares owner, customer, type and currency, the first
        // order's filter fits every order in it.
        OrderRebate orderRebate = null;
        DynamicObject[] accounts = null;
        List<DynamicObject> details = null;
        int index = 0;
        int len = orderRebates.size();
        for (int i = 0; i < len; i++) {
            orderRebate = orderRebates.get(i);

            if (i == 0) {
                // Only accounts whose period contains today are loaded, earliest end date first,
                // so rebate that ends sooner is consumed first.
                accounts = loadAccount4OccupyDetail(orderRebate);
                if (accounts == null || accounts.length == 0) {
                    throw new KDBizException(ResManager.loadKDString(
                        "订单占用返利：没有可扣减的账户，请在单据编辑界面重新编辑使用返利，调整本次抵用金额后重试",
                        "RebateACTHandle_7", "drp-drm-business", new Object[0]));
                }
                // Created once per group; each order appends its own occupy details to it.
                details = new ArrayList<DynamicObject>(orderRebates.size());
            }
            // The returned offset is where the next order starts; accounts before it were drained
            // to zero by earlier orders.
            index = createDetail4Occupy(accounts, orderRebate, details, index);
        }

        // Saves accounts from the first up to and including the final offset, the only ones
        // createDetail4Occupy can have changed; a final offset of 1 saves the first two accounts.
        DynamicObject[] accountToUpdate = new DynamicObject[index + 1];
        int i = 0;
        if (accounts != null && accounts.length > 0) {
            for (DynamicObject account : accounts) {
                // 只保存到偏移量为止已处理的账户
                if (i >= accountToUpdate.length) {
                    break;
                }
                accountToUpdate[i] = account;
                setModifyInfo4Account(accountToUpdate[i]);
                i++;
            }
        }
        SaveServiceHelper.save(accountToUpdate);
        if (details != null) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[details.size()]));
        }
    }

    /**
     * 创建抵扣流水，在发现未使用金额小于扣减金额时，会移动已加载账户（偏移量即位置），并重置下次循环开始位置
     * 
     * @param accounts 当前可供操作账户集合
     * @param orderRebate 订单基础信息
     * @param details 账户流水
     * @param index 当前账户偏移量
     * @return 偏移量，下次循环从此开始
     */
    private int createDetail4Occupy(DynamicObject[] accounts, OrderRebate orderRebate, List<DynamicObject> details,
        int index) {
        BigDecimal unUsedAmount = null;
        BigDecimal orderUsedAmount = null;
        // Example with accounts holding unused 30 and 50 and an order using 60. The first account
        // can't cover 60, so it drops to 0, its order-used rises by 30, a -30 detail is made and
        // 30 remains. The second covers that 30, leaving unused 20 with another -30 detail, and
        // offset 1 is returned.
        BigDecimal nextSubAmount = orderRebate.getUsedRebate();
        int len = accounts.length;
        for (int i = index; i < len; i++) {
            // 当前未使用返利
            unUsedAmount = accounts[i].getBigDecimal("unusedamount");
            // Accounts with no positive unused amount are skipped unchanged; if the loop runs out
            // without covering the remainder, the shortage exception below is thrown.
            if (unUsedAmount.compareTo(BigDecimal.ZERO) > 0) {
                // 剩余扣减金额
                if (nextSubAmount.compareTo(BigDecimal.ZERO) == 0) {
                    return i;
                }
                // 当前订单占用金额
                orderUsedAmount = accounts[i].getBigDecimal("orderusedamount");
                // 若未使用金额可以覆盖扣减金额
                if (unUsedAmount.compareTo(nextSubAmount) >= 0) {
                    // 未使用金额= 未使用金额 - 扣减金额
                    BigDecimal balance = unUsedAmount.subtract(nextSubAmount);
                    // 账户//未使用金额
                    accounts[i].set("unusedamount", balance);
                    // 账户中订单占用金额=账户中订单占用金额+剩余未扣减金额
                    accounts[i].set("orderusedamount", orderUsedAmount.add(nextSubAmount));
                    // 创建返利扣减流水
                    details.add(newDetail4Occupy(nextSubAmount, orderRebate, accounts[i]));
                    // Unused was at least the remainder, so balance is zero or more and the
                    // current account is returned; the next order starts on it even if it is now
                    // zero, which the positive check above skips.
                    if (balance.compareTo(BigDecimal.ZERO) >= 0) {
                        return i;
                    }
                    return i + 1;

                } else if (i == len - 1) {
                    break;

                }
                // 设定当前账户已抵扣完
                accounts[i].set("unusedamount", BigDecimal.ZERO);
                // 本账户中当前订单占用金额 = 本账户占用金额 + 本账户中未使用金额，即全部被使用完
                accounts[i].set("orderusedamount", orderUsedAmount.add(unUsedAmount));

                // 创建流水
                details.add(newDetail4Occupy(unUsedAmount, orderRebate, accounts[i]));

                // 更新本次需要抵扣的金额 剩余金额-未使用金额=要在下一个账户使用的金额
                nextSubAmount = nextSubAmount.subtract(unUsedAmount);
            }
        }
        // 如果没有办法支付也不可以继续
        throw new KDBizException(ResManager.loadKDString(
            "订单占用返利余额失败：账户待返金额不足了，请尝试单条数据操作或者打开单据重新编辑使用返利，调整本次抵用金额后重试",
            "RebateACTHandle_8", "drp-drm-business", new Object[0]));
    }

    /**
     * 加载占用返利流水的账户
     * 
     * @param orderRebate 基础数据
     * @return 加载后的账户
     */
    private DynamicObject[] loadAccount4OccupyDetail(OrderRebate orderRebate) {
        // Only the amounts that reservation changes and the modifier fields are loaded.
        String cols = F7Utils.getSelectCols(new String[] {"id", "orderusedamount", "unusedamount", "modifier",
            "modifydate"});
        QFilter fs = new QFilter("owner", "=", orderRebate.getOwnerId());
        fs.and("customer", "=", orderRebate.getCustomerId());
        fs.and("accounttype", "=", orderRebate.getAccountTypeId());
        fs.and("currency", "=", orderRebate.getCurrencyId());
        Date nowDate = DateUtil.getNowDate();
        fs.and("fromdate", "<=", nowDate);
        fs.and("todate", ">=", nowDate);
        DynamicObject[] accounts = BusinessDataServiceHelper.load("drm_account", cols, fs.toArray(), "todate ASC");
        return accounts;
    }

    /**
     * 按锁进行分组
     * 
     * @param orderRebates 订单发出基础数据
     * @return 分组后信息
     */
    private Map<String, List<OrderRebate>> groupByDLockKey(List<OrderRebate> orderRebates) {
        // Uses the same key function as the locks, so each list holds exactly the orders that a
        // single lock will cover.
        Map<String, List<OrderRebate>> infoMap = new HashMap<String, List<OrderRebate>>();
        String key = null;
        List<OrderRebate> tempList = null;
        for (OrderRebate orderRebate : orderRebates) {
            key = getDLockKey(orderRebate.getOwnerId(),orderRebate.getCustomerId(), orderRebate.getAccountTypeId(),orderRebate.getCurrencyId());
            tempList = infoMap.get(key);
            if (tempList == null) {
                tempList = new ArrayList<OrderRebate>();
                infoMap.put(key, tempList);
            }
            tempList.add(orderRebate);
        }
        return infoMap;
    }

    /**
     * 占用金额转到使用金额（发货单或出库单确认或审核操作使用）
     * 
     * @param sourceBillIds 来源单据Id
     */
    public void occupy2PayDetail(List<String> sourceBillIds) {
        // 1. 变更账户值
        // 代付款账户-》已使用
        // 抵用账户-》代付款
        handelDetails(sourceBillIds, DetailOP.OCCUPY_2PAY);
    }

    /**
     * 删除占用账户流水数据
     * 
     * @param sourceBillIds 来源单据Id
     */
    public void delOccupyDetailBySourceBillIds(List<String> sourceBillIds) {
        // 1. 占用删除-》未使用金额增加
        // 2. 账户流水删除
        handelDetails(sourceBillIds, DetailOP.DEL_OCCUPY);
    }

    /**
     * 删除使用账户流水数据
     * 
     * @param sourceBillIds 来源单据Id
     */
    public void delPayDetailBySourceBillIds(List<String> sourceBillIds) {
        // 1. 未使用金额增加--》未使用增加
        // 2. 账户流水删除
        handelDetails(sourceBillIds, DetailOP.DEL_PAY);
    }

    /**
     * Shared wrapper for the three reversal operations; the tag includes the operation name, and
     * any failure is rolled back and rethrown with error code DRM-USE-REBATE, keeping the cause.
     */
    private void handelDetails(List<String> idList, DetailOP type) {
        String tag = RebateACTHandle.class.getName() + ".handelDetails." + type.name();
        try (TXHandle tx = TX.required(tag)) {
            try {
                doHandleDetail(idList, type);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("DRM-USE-REBATE",
                    ResManager.loadKDString("返利流水反向处理异常", "RebateACTHandle_9",
                        "drp-drm-business", new Object[0])));
            }
        }

    }

    /**
     * Reads the matching details once and updates account amounts per lock group. It then deletes
     * every matched detail and, for OCCUPY_2PAY, saves a pay copy of each, so the occupy details
     * are replaced by their pay copies.
     */
    private void doHandleDetail(List<String> idList, DetailOP opType) {
        DataSet datas = queryDetailDataSet(idList, opType);

        // A null data set means there is nothing to undo, and no account is touched.
        if (datas == null) {
            return;
        }

        Map<Object, BigDecimal> accountAmountMap = new HashMap<Object, BigDecimal>();
        Map<String, List<Object>> dLockAccountsMap = new HashMap<String, List<Object>>();
        List<Object> details4Del = new ArrayList<Object>(16);
        List<Object> newDetails = null;
        Row row = null;
        try {
            // The data set is read in a single pass, so ids, pay copies, per-account sums and lock
            // groups are all collected here; the set is closed in finally even if a row fails.
            while (datas.hasNext()) {
                row = datas.next();
                details4Del.add(row.get("id"));

                if (DetailOP.OCCUPY_2PAY == opType) {
                    if (newDetails == null) {
                        newDetails = new ArrayList<Object>();
                    }
                    // The pay copy keeps the occupy row's negative amount; only the amount type
                    // changes, to "1".
                    newDetails.add(newPayDetailByRow(row));
                }

                sumAmountByRow(accountAmountMap, row);
                groupByDlockKey(dLockAccountsMap, row);
            }
        } finally {
            datas.close();
        }

        // Accounts are updated before the details are deleted; all of it shares the transaction
        // opened in handelDetails.
        handleAccount4Details(accountAmountMap, dLockAccountsMap, opType);

        if (details4Del.size() > 0) {
            DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("drm_account_detail").getDataEntityType(), details4Del.toArray());
        }
        if (DetailOP.OCCUPY_2PAY == opType && newDetails != null && newDetails.size() > 0) {
            SaveServiceHelper.save(newDetails.toArray(new DynamicObject[newDetails.size()]));
        }
    }

    /**
     * Reads the same four values that reservations lock on, through the detail's account, so
     * reversals wait on the same locks. An account id is added once per detail row, so it can
     * repeat in its list.
     */
    protected void groupByDlockKey(Map<String, List<Object>> dLockAccountsMap, Row row) {
        String lockKey = getDLockKey(row.get(OWNER), row.get(CUSTOMER),row.get(ACCOUNT_TYPE),row.get(CURRENCY));
        List<Object> theSameDLockAccountIds = dLockAccountsMap.get(lockKey);
        if (theSameDLockAccountIds == null) {
            theSameDLockAccountIds = new ArrayList<Object>();
            dLockAccountsMap.put(lockKey, theSameDLockAccountIds);
        }
        theSameDLockAccountIds.add(row.get(ACCOUNT));
    }

    private DynamicObject newPayDetailByRow(Row row) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("drm_account_detail");
        detail.set("account", row.get(ACCOUNT));
        detail.set("currency", row.get(CURRENCY));
        detail.set("rebateamount", row.get("rebateamount"));
        detail.set("sourcebillid", row.get("sourcebillid"));
        detail.set("sourcebillno", row.get("sourcebillno"));
        detail.set("sourcebilltype", "2");
        detail.set("amounttype", "1");
        setCreateInfo4NewDetail(detail);
        return detail;
    }

    /**
     * Sums detail amounts per account id; two occupy details of -30 and -20 on one account give
     * -50.
     */
    private void sumAmountByRow(Map<Object, BigDecimal> accountAmountMap, Row row) {
        Object accountId = row.get(ACCOUNT);
        BigDecimal accountSumAmount = accountAmountMap.get(accountId);
        BigDecimal detailAmount = row.getBigDecimal("rebateamount");
        if (accountSumAmount == null) {
            accountAmountMap.put(accountId, detailAmount);
        } else {
            accountAmountMap.put(accountId, accountSumAmount.add(detailAmount));
        }
    }

    /**
     * Source ids must be numeric strings; Long.parseLong throws otherwise, and handelDetails rolls
     * back.
     */
    protected DataSet queryDetailDataSet(List<String> idList, DetailOP opType) {
        QFilter fs = new QFilter("sourcebillid", "in",
            idList.stream().map(strId -> Long.parseLong(strId)).collect(Collectors.toList()));
        // Occupy details have amount type 2 and pay details 1, so a second run finds only its own.
        fs.and(new QFilter("amounttype", "=", DetailOP.DEL_PAY == opType ? "1" : "2"));
        List<String> colList = new ArrayList<String>();
        colList.add("id");

        colList.add(ACCOUNT);
        colList.add(OWNER);
        colList.add(CUSTOMER);
        colList.add(CURRENCY);
        colList.add(ACCOUNT_TYPE);
        colList.add("rebateamount");
        // Source id and number are needed only to build the pay copies.
        if (DetailOP.OCCUPY_2PAY == opType) {
            colList.add("sourcebillid");
            colList.add("sourcebillno");
        }

        String cols = F7Utils.getSelectCols(colList);

        DataSet datas = QueryServiceHelper.queryDataSet(RebateACTHandle.class.getName(), "drm_account_detail", cols,
            fs.toArray(), null);
        return datas;
    }

    /**
     * Each lock group is handled under its own lock; rebateAmounts holds every account, but each
     * group reads only its own ids.
     */
    private void handleAccount4Details(Map<Object, BigDecimal> rebateAmounts,
        Map<String, List<Object>> accountDlockKeys, DetailOP opType) {
        String lockKey = null;
        for (Map.Entry<String, List<Object>> accountDlockKey : accountDlockKeys.entrySet()) {
            lockKey = accountDlockKey.getKey();
            batchHandleAmount(lockKey, accountDlockKey.getValue(), rebateAmounts, opType);
        }
    }

    private void batchHandleAmount(String lockKey, List<Object> accountIds, Map<Object, BigDecimal> rebateAmounts,
        DetailOP opType) {
        // A failure after locking becomes a generic retry message; a timeout reports the wait
        // time.
        DLock lock = DLock.createReentrant(lockKey, getDLockMsg());
        boolean isLock = lock.tryLock(WAIT_TIME);
        if (isLock) {
            try {
                afterDLock4batchHandleAmount(accountIds, rebateAmounts, opType);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("订单处理返利金额任务失败，建议稍后再试",
                    "RebateACTHandle_16", "drp-drm-business", new Object[0]));
            } finally {
                lock.unlock();
            }
        } else {
            // 超时等待
            throw new KDBizException(String.format(
                ResManager.loadKDString("订单处理返利金额任务等待超时【%s ms】，建议稍后再试", "RebateACTHandle_10",
                    "drp-drm-business", new Object[0]),
                WAIT_TIME));
        }
    }

    private void afterDLock4batchHandleAmount(List<Object> accountIds, Map<Object, BigDecimal> rebateAmounts,
        DetailOP opType) {
        String cols = F7Utils.getSelectCols(new String[] {"id", "usedamount", "orderusedamount", "unusedamount",
            "modifier", "modifydate"});
        // Amounts are loaded under the lock, so the changes build on the latest saved values.
        QFilter fs = new QFilter("id", "in", accountIds);
        DynamicObject[] accounts = BusinessDataServiceHelper.load("drm_account", cols, fs.toArray());
        if (accounts == null) {
            return;
        }

        switch (opType) {
            case DEL_OCCUPY:
                delOccupyDetails(rebateAmounts, accounts);
                break;
            case DEL_PAY:
                delPayDetails(rebateAmounts, accounts);
                break;
            case OCCUPY_2PAY:
                occupy2Pay(rebateAmounts, accounts);
                break;
            default:
                throw new KDBizException(String.format(ResManager.loadKDString(
                    "RebateACTHandle.batchUnDoAmount:DetailOP【%s】 非法类型", "RebateACTHandle_11",
                    "drp-drm-business", new Object[0]), opType.name()));
        }

        SaveServiceHelper.save(accounts);
    }

    /**
     * 删除占用流水
     * 
     * @param rebateAmounts 返利金额
     * @param accounts 账户
     */
    private void delOccupyDetails(Map<Object, BigDecimal> rebateAmounts, DynamicObject[] accounts) {
        // Detail amounts are negative, so adding to order-used lowers it and subtracting from
        // unused raises it; -30 takes order-used from 30 to 0 and unused from 20 to 50.
        reCalAmount("orderusedamount", "unusedamount", rebateAmounts, accounts);
    }

    /**
     * 删除使用流水
     * 
     * @param rebateAmounts 返利金额
     * @param accounts 账户
     */
    private void delPayDetails(Map<Object, BigDecimal> rebateAmounts, DynamicObject[] accounts) {
        // A pay amount of -30 lowers used by 30 and raises unused by 30.
        reCalAmount("usedamount", "unusedamount", rebateAmounts, accounts);
    }

    /**
     * 占用转使用
     * 
     * @param rebateAmounts 返利金额
     * @param accounts 账户
     */
    private void occupy2Pay(Map<Object, BigDecimal> rebateAmounts, DynamicObject[] accounts) {
        // An amount of -30 lowers order-used by 30 and raises used by 30, and unused stays as it
        // is.
        reCalAmount("orderusedamount", "usedamount", rebateAmounts, accounts);
    }

    /**
     * 按新的逻辑重新计算金额
     * 
     * @param addAmountCol 增加值的列名
     * @param subAmountCol 被减值的列明
     * @param rebateAmounts 返利金额
     * @param accounts 返利账户
     */
    private void reCalAmount(String addAmountCol, String subAmountCol, Map<Object, BigDecimal> rebateAmounts,
        DynamicObject[] accounts) {
        // Each loaded account id came from the same rows that filled rebateAmounts, so a sum is
        // found for every account.
        Object accountId = null;
        BigDecimal amount = null;
        for (DynamicObject account : accounts) {
            accountId = account.get("id");
            amount = rebateAmounts.get(accountId);
            account.set(addAmountCol, account.getBigDecimal(addAmountCol).add(amount));
            account.set(subAmountCol, account.getBigDecimal(subAmountCol).subtract(amount));
            setModifyInfo4Account(account);
        }
    }

    /**
     * 创建账户流水编码
     * 
     * @param detail 流水
     * @return 流水编码
     */
    private String createDetailNumber(DynamicObject detail) {
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(detail.getDataEntityType().getName(), detail, null);
        if (codeRuleInfo != null) {
            return CodeRuleServiceHelper.getNumber(codeRuleInfo, detail);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先配置【返利账户流水】编码规则",
                "RebateACTHandle_12", "drp-drm-business", new Object[0]));
        }
    }

    /**
     * 返利操作类型
     * 
     */
    private enum DetailOP {
        /**
         * 删除占用 增未使用
         */
        DEL_OCCUPY,

        /**
         * 删除使用 增未使用
         */
        DEL_PAY,

        /**
         * 占用转使用
         */
        OCCUPY_2PAY;
    }

    /**
     * 根据组织计算返利金额
     * 
     * @param ownerId 账户组织
     * @return 键-金额
     */
    public static Map<String, BigDecimal> getAccountAmounts(Object ownerId, Object customerId, String[] sumColNames) {
        // Filters accounts valid today for the owner and customer across every type and currency,
        // groups them by owner and sums the requested columns. The group key is the owner value as
        // text, hence the lookup with ownerId.toString().
        Date date = DateUtil.getNowDate();
        QFilter fs = new QFilter("fromdate", "<=", date);
        fs.and("todate", ">=", date);
        fs.and("owner", "=", ownerId);
        fs.and("customer", "=", customerId);
        Map<String, Map<String, BigDecimal>> groupAccounts =
            getAccountBalance(fs, new String[] {"owner"}, sumColNames);

        Map<String, BigDecimal> amounts = groupAccounts.get(ownerId.toString());
        // With no current account the caller gets zero for each requested column instead of null.
        if (amounts == null) {
            amounts = new HashMap<String, BigDecimal>(sumColNames.length);
            for (String col : sumColNames) {
                amounts.put(col, BigDecimal.ZERO);
            }
        }
        return amounts;
    }

    /**
     * 根据组织计算我的返利账户未使用、余额、订单占用
     * 
     * @param ownerId
     * @return 键-金额
     */
    public static Map<String, BigDecimal> getAccountBalance4MyAccount(Object ownerId, Object customerId) {
        // Unused, balance and order-used totals, summed over all of today's accounts of the owner
        // and customer.
        return getAccountAmounts(ownerId,customerId, new String[] {"unusedamount", "balance", "orderusedamount"});
    }

    /**
     * 根据组织、客户、币别获取返利账户未使用金额
     * 
     * @param ownerId 账户组织
     * @return key-账户类型 value-账户未使用金额
     */
    public static Map<String, BigDecimal> getAllAccountBalance4Order(Object ownerId, Object customerId,
        Object currencyId) {
        // Same date window plus currency, grouped by account type; the result maps each account
        // type value as text to its summed unused amount, and types with no current account are
        // absent.
        Date date = DateUtil.getNowDate();
        QFilter fs = new QFilter("fromdate", "<=", date);
        fs.and("todate", ">=", date);
        fs.and("owner", "=", ownerId);
        fs.and("customer", "=", customerId);
        fs.and("currency", "=", currencyId);
        Map<String, Map<String, BigDecimal>> amounts = getAccountBalance(fs, new String[] {"accounttype"}, new String[] {"unusedamount"});
        Map<String, BigDecimal> balanceMap = new HashMap<String, BigDecimal>(amounts.size());
        for (Map.Entry<String, Map<String, BigDecimal>> amountMap: amounts.entrySet()){
            balanceMap.put(amountMap.getKey(),amountMap.getValue().get("unusedamount"));
        }

        return balanceMap;
    }

    /**
     * Selects the sum columns followed by the group columns, lets the DataSet group and sum them,
     * then copies each group into a map whose sums start at zero. Any error is rethrown with its
     * message, and the last data set is closed in finally.
     */
    public static Map<String, Map<String, BigDecimal>> getAccountBalance(QFilter fs, String[] groupByColName,
        String[] sumColNames) {
        Map<String, Map<String, BigDecimal>> groupSumMap = new HashMap<String, Map<String, BigDecimal>>();
        Map<String, BigDecimal> sumMap = null;
        String cols = F7Utils.getSelectCols(sumColNames);
        // 将groupby字定也加上
        cols = cols + "," + F7Utils.getSelectCols(groupByColName);

        DataSet datas = null;
        try {
            datas = QueryServiceHelper.queryDataSet(RebateACTHandle.class.getName(), "drm_account", cols, fs.toArray(), null);
            // groupBy returns a builder; sum is called once per column, and finish yields one row
            // per group that is read by the original column names.
            GroupbyDataSet grouped = datas.groupBy(groupByColName);
            for (String sumColName : sumColNames) {
                grouped = grouped.sum(sumColName);
            }

            BigDecimal tempSumAmount = null;
            BigDecimal tempAmount = null;
            datas = grouped.finish();
            String groupkey = null;
            while (datas.hasNext()) {
                Row t = datas.next();
                groupkey = getGroupKey(t, groupByColName);
                sumMap = groupSumMap.get(groupkey);
                if (sumMap == null) {
                    sumMap = initSumMap(sumColNames);
                    groupSumMap.put(groupkey, sumMap);
                }
                for (String sumColName : sumColNames) {
                    tempAmount = t.getBigDecimal(sumColName);
                    tempSumAmount = sumMap.get(sumColName);
                    sumMap.put(sumColName, tempSumAmount.add(tempAmount));
                }
            }
        } catch (Exception e) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("RebateService 获取返利余额失败:%s",
                    "RebateACTHandle_13", "drp-drm-business", new Object[0]), e.getMessage()));
        } finally {
            if (datas != null) {
                datas.close();
            }
        }
        return groupSumMap;
    }

    private static Map<String, BigDecimal> initSumMap(String[] sumColNames) {
        Map<String, BigDecimal> sumMap = new HashMap<String, BigDecimal>(sumColNames.length);
        for (String sumColName : sumColNames) {
            sumMap.put(sumColName, BigDecimal.ZERO);// 初始加0
        }
        return sumMap;
    }

    // 拼接分组汇总字段
    private static String getGroupKey(Row t, String[] groupByColName) {
        // Group values are joined without a separator; owner 10 and account type 2 give key "102".
        StringBuilder sb = new StringBuilder();
        for (String col : groupByColName) {
            sb.append(t.get(col));
        }
        return sb.toString();
    }

    /**
     * Handles each id separately with audit semantics; a null or empty list does nothing, and an
     * exception on one id stops the ids after it.
     */
    public void returnOrderAudit2RebateACT(List<String> returnOrderIds) {
        if (returnOrderIds==null || returnOrderIds.isEmpty()) {
            return;
        }
        // 遍历数据生成订单对象
        for (String roid: returnOrderIds){
            returnOrder2RebateACT(roid,"audit");
        }
    }

    /**
     * Same loop as the audit path but with unaudit, which puts the used amounts back.
     */
    public void returnOrderUnAudit2RebateACT(List<String> returnOrderIds) {
        if (returnOrderIds==null || returnOrderIds.isEmpty()) {
            return;
        }
        // 遍历数据生成订单对象
        for (String roid: returnOrderIds){
            returnOrder2RebateACT(roid,"unaudit");
        }
    }

    /**
     * 退货单审核/反审核，更新返利账户
     */
    private void returnOrder2RebateACT(String returnOrderId, String optype) {
        // Nothing happens when the id is null, the return order is not found, or its returned
        // rebate is zero or negative.
        if (returnOrderId == null) { return; }
        String tag = RebateACTHandle.class.getName() + ".returnOrder2RebateACT";
        List<QFilter> qfs = new ArrayList<>(5);
        qfs.add(new QFilter("id", "=", Long.valueOf(returnOrderId)));
        DynamicObject returnObj = QueryServiceHelper.queryOne("mdr_returnorder",
                "id,billno,rebateaccounttype,currentbackrebamount,owner,customer,currency,itementry.srcbillnumber",
                qfs.toArray(new QFilter[qfs.size()]));
        BigDecimal returnRebateAmount = returnObj == null ? BigDecimal.ZERO:returnObj.getBigDecimal("currentbackrebamount");
        if (returnObj != null && returnRebateAmount.compareTo(BigDecimal.ZERO) > 0) {
            // The source order number read from the item entry finds that order's pay details:
            // source type "2", amount type "1".
            String orderNumber = returnObj.getString("itementry.srcbillnumber");
            qfs.clear();
            qfs.add(new QFilter("sourcebillno", "=", orderNumber));
            qfs.add(new QFilter("sourcebilltype", "=", "2"));
            qfs.add(new QFilter("amounttype", "=", "1"));
            DynamicObjectCollection accDetails = QueryServiceHelper.query("drm_account_detail",
                    "account,rebateamount", qfs.toArray(new QFilter[qfs.size()]));
            // With no pay details there is nothing to give back, and the method returns before any
            // transaction or lock.
            if (accDetails.size() == 0) { return; } // 如没有相关账户直接返回
            List<Long> accIds = new ArrayList<>();
            Map<Long, BigDecimal> accOrderDetailMap = new HashMap<>();
            BigDecimal accDetailTotalAmt = BigDecimal.ZERO;
            for (DynamicObject tmpobj : accDetails) {
                accIds.add(tmpobj.getLong("account"));
                // Pay details are stored negative and are turned positive here. The map adds up the
                // amounts per account, and the total adds every row.
                accOrderDetailMap.merge(tmpobj.getLong("account"), tmpobj.getBigDecimal("rebateamount").negate(), BigDecimal::add);// 负数要正数
                accDetailTotalAmt = accDetailTotalAmt.add(tmpobj.getBigDecimal("rebateamount").negate());
            }
            // A lock timeout is thrown before the inner try, so unlock is never called for a lock
            // that was not taken; the outer catch still rolls back.
            try (TXHandle tx = TX.required(tag)) {
                try {
                    DLock lock = DLock.createReentrant(
                        getDLockKey(returnObj.get("owner"), returnObj.get("customer"), returnObj.get("rebateaccounttype"),
                            returnObj.get("currency")),
                        getDLockMsg());
                    boolean isLock = lock.tryLock(WAIT_TIME);
                    if (isLock == false) {// 超时等待异常
                        throw new KDBizException(
                                String.format("退货单处理返利金额任务等待超时【%s ms】，建议稍后再试", WAIT_TIME));
                    }
                    try {
                        // Full accounts are loaded by id so that balance, used and order-used are
                        // all there for the unused recomputation below.
                        DynamicObject[] accs = BusinessDataServiceHelper.load(accIds.toArray(new Long[accIds.size()]),
                                BusinessDataServiceHelper.newDynamicObject("drm_account").getDynamicObjectType());
                        OrderRebate orinfo = new OrderRebate();
                        // Every new detail takes its currency from the first loaded account;
                        // source id and number point at the return order.
                        orinfo.setCurrencyId(accs[0].getDynamicObject("currency").getLong("id"));
                        orinfo.setSourceBillId(String.valueOf(returnObj.getLong("id")));
                        orinfo.setSourceBillNo(returnObj.getString("billno"));
                        DynamicObject[] details = new DynamicObject[accs.length];
                        int i = 0;
                        for (DynamicObject acc : accs) {
                            BigDecimal accretamt = BigDecimal.ZERO;
                            // When the paid total equals the return amount, each account gets back
                            // exactly what it paid. Otherwise the return is split by each
                            // account's share, rounded to two decimals: return 40 with 60 paid on
                            // A and 20 on B, total 80, gives A 40*60/80 = 30.00 and B 10.00.
                            if (accDetailTotalAmt.compareTo(returnRebateAmount) == 0) {
                                accretamt = accOrderDetailMap.get(acc.getPkValue());
                            } else {
                                accretamt = returnRebateAmount
                                          . multiply(accOrderDetailMap.get(acc.getPkValue()))
                                          . divide(accDetailTotalAmt, 2, RoundingMode.HALF_UP)
                                          . setScale(2, RoundingMode.HALF_UP);
                            }
                            // newDetail4Occupy supplies account, currency, source fields and
                            // number; the amount, source type "3" and amount type are then set per
                            // operation.
                            DynamicObject accDetail = newDetail4Occupy(accretamt, orinfo, acc);
                            accDetail.set("sourcebilltype", "3");// 退货单

                            // Audit lowers used by the share and writes a positive detail with
                            // amount type "3". Unaudit raises used again and writes the negated
                            // share with amount type "1". A share of 30 on used 60 gives 30 after
                            // audit and 60 again after unaudit.
                            if (optype.equals("audit")) { // 审核，可用金额变小
                                // 账户//已使用
                                acc.set("usedamount", acc.getBigDecimal("usedamount").subtract(accretamt));
                                accDetail.set("rebateamount", accretamt);
                                accDetail.set("amounttype", "3");// 返利单加，退货单、退款单扣//审核减已使用
                            } else if (optype.equals("unaudit")) {// 反审核，可用金额还原
                                // 账户//已使用
                                acc.set("usedamount", acc.getBigDecimal("usedamount").add(accretamt));
                                accDetail.set("rebateamount", accretamt.negate());
                                accDetail.set("amounttype", "1");// 返利单加，退货单、退款单扣//反冲减代付款
                            }
                            // 未使用金额 =余额-已使用-订单占用
                            acc.set("unusedamount", acc.getBigDecimal("balance")
                                    .subtract(acc.getBigDecimal("usedamount"))
                                    .subtract(acc.getBigDecimal("orderusedamount")));
                            details[i] = accDetail;
                            i++;
                        }

                        // Accounts and details are saved together while the lock is held; an error
                        // is rethrown with its message, and the outer catch marks the transaction
                        // for rollback.
                        SaveServiceHelper.save(accs);
                        SaveServiceHelper.save(details);
                    } catch (Exception e) {
                        throw new KDBizException("退货单处理返利金额任务失败，错误信息：" + e.getMessage());
                    } finally {
                        lock.unlock();
                    }
                } catch (Exception e) {
                    // Reached on a timeout and on inner failures alike, so none of this return
                    // order's changes are kept.
                    tx.markRollback();
                    throw new KDBizException("退货单更新返利账户失败：" + e.getMessage());
                }
            }
        }
    }
}
