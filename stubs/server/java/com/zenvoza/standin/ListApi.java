/*
 * Stands in for the server's listapi.php: pay packages, task details, task matching, my tasks/orders, records
 * (points, exchange, treasure), sub-accounts, invited friends, agent dashboard, live previews and the points shop.
 * Paged lists take `end` as the row offset and return up to 30 rows.
 */
package com.zenvoza.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static com.zenvoza.standin.Store.object;
import static com.zenvoza.standin.Store.fail;
import static com.zenvoza.standin.Store.now;
import static com.zenvoza.standin.Store.ok;
import static com.zenvoza.standin.Store.toInt;
import static com.zenvoza.standin.UserApi.abs;

class ListApi {

    static final List<String> TOKEN_OPS = java.util.Arrays.asList("getCommDeteilA", "getCommDeteilB", "matchTask", "getMyPhoto", "getCheckComm",
            "getMoneyRecord", "exChangeRecord", "getTreasureRecord", "smallArray", "getSpreadArr", "getDailiCount", "getDailiContent",
            "activationSecondary", "exchangeDetails");

    static Object handle(Store s, StandInServer.Req r) {
        String id = r.param("id");
        switch (id) {
            case "getPayList": return payList();
            case "exchangeArray": return exchangeArray(s, r);
            case "getLiveTop": return liveTop(s, r.base);
            case "getLiveArr": return liveArr(s, r);
        }
        if (!TOKEN_OPS.contains(id)) return fail("未知的操作：" + id);
        Store.Account a = s.byToken(r.param("token"));
        if (a == null) return fail("登录已失效，请重新验证筷抙账号");
        int end = toInt(r.param("end"), 0);
        switch (id) {
            case "getCommDeteilA": return commDetail(s, r, a, false);
            case "getCommDeteilB": return commDetail(s, r, a, true);
            case "matchTask": return matchTask(s, r, a);
            case "getMyPhoto": return myPhoto(s, r, a, end);
            case "getCheckComm": return checkComm(s, r, a, end);
            case "getMoneyRecord": return moneyRecord(a, end);
            case "exChangeRecord": return exchangeRecord(s, r, a, end);
            case "getTreasureRecord": return treasureRecord(s, a, end);
            case "smallArray": return object("msg", true, "content", "", "data", UserApi.smallRows(r, a));
            case "getSpreadArr": return spreadArr(s, r, a);
            case "getDailiCount": return dailiCount(s, a);
            case "getDailiContent": return dailiDetails(s, r, a, end);
            case "activationSecondary": return activateSecondary(a);
            case "exchangeDetails": return exchangeDetails(s, r);
        }
        return fail("未知的操作：" + id);
    }

    static Object payList() {
        List<Object> data = new ArrayList<>();
        for (int[] p : Store.PACKAGES)
            data.add(object("money", p[0], "rmb", Integer.toString(p[1]), "extra_money", p[2], "jp_num", p[3], "top_num", p[4]));
        return object("msg", true, "code", 0, "content", "", "data", data,
                "alipay_str", object("status", 1, "type", "WEB"), "wxpay_str", object("status", 1, "type", "H5"), "qqpay_str", object("status", 1, "type", "WEB"));
    }

    // ---- task details and orders ----

    static Object commDetail(Store s, StandInServer.Req r, Store.Account a, boolean vip) {
        Store.Service svc = Store.service(r.param("sid"));
        if (svc == null || (svc.v != 0) != vip) return fail("业务不存在或已下架");
        boolean open = !vip || !Store.VIP_AREA[Store.level(a)].equals("0");
        Map<String, Object> m = object("msg", true, "code", 0, "content", "", "status", open ? "1" : "0",
                "stop_str", open ? "" : "<font color=#F44336>你的VIP等级还未开启VIP专区</font>，升级到VIP1即可使用",
                "u_money", Integer.toString(a.money), "u_top_num", Integer.toString(a.topNum), "unit", svc.unit.substring(1),
                "price", Integer.toString(svc.price), "min_num", Integer.toString(svc.minNum), "jar", "0",
                "introduction", "<p>" + svc.name + "：每" + svc.unit.substring(1) + "消耗<font color=#FF5722>" + svc.price + "</font>积分，最少"
                        + svc.minNum + svc.unit + "。</p>" + (vip ? "<p>VIP业务由平台直接处理，可在“我的任务-VIP订单”查询进度。</p>"
                        : "<p>发布后由其他用户完成互动，置顶可优先匹配。</p>")
                        + (svc.edit.isEmpty() ? "" : "<p><a href=\"" + r.base + "html/material.php?u=" + a.video.userId + "\">从素材页填写</a></p>"));
        if (vip) m.put("edit", editRows(svc.edit));
        return m;
    }

    /** A form's fields (hint, len, type, bz) as the app's edit entries. */
    static List<Object> editRows(List<String[]> fields) {
        List<Object> edit = new ArrayList<>();
        for (String[] f : fields) edit.add(object("hint", f[0], "len", toInt(f[1], 0), "type", f[2], "bz", f[3]));
        return edit;
    }

    static Object matchTask(Store s, StandInServer.Req r, Store.Account a) {
        Store.Service svc = Store.service(r.param("type"));
        if (svc == null || svc.v != 0) return fail("任务类型不存在");
        if (a.cancels >= 3) return fail(8001, "取消任务次数过多，请先完成人机验证");
        Store.Video doer = a.video;
        int small = toInt(r.param("small"), 0);
        if (small != 0) {
            doer = null;
            for (Store.Small sm : a.smalls) if (sm.id == small) doer = sm.video;
            if (doer == null) return fail("当前互粉号已解绑，请重新选择");
        }
        for (Store.Task t : s.tasks) if (t.doer == a && s.open(t)) t.state = "cancelled";
        List<Store.Order> found = new ArrayList<>();
        for (Store.Order o : s.orders) {
            if (o.vip || o.paused || o.svc != svc || o.owner == a || o.owner.video == doer) continue;
            if (o.done + s.active(o) >= o.num) continue;
            boolean had = false;
            for (Store.Task t : s.tasks) if (t.order == o && t.doerVideo == doer && !t.state.equals("cancelled")) had = true;
            if (!had) found.add(o);
        }
        if (found.isEmpty()) return fail("暂时没有可匹配的" + svc.name + "订单，请稍后再试或换个任务");
        Collections.sort(found, new Comparator<Store.Order>() {
            public int compare(Store.Order x, Store.Order y) {
                if (x.top != y.top) return x.top ? -1 : 1;
                return Long.compare(y.lastPush, x.lastPush);
            }
        });
        Store.Order o = found.get(0);
        Store.Task t = new Store.Task();
        t.order = o;
        t.doer = a;
        t.doerVideo = doer;
        t.state = "matched";
        t.time = now();
        s.tasks.add(t);
        Map<String, Object> m = object("msg", true, "code", 0, "content", "匹配成功", "id", o.id,
                "photo_image", abs(r, o.photoImages), "intent_url", s.intentUrl(o));
        if (!o.comments.isEmpty()) m.put("customize", StandInServer.GSON.toJson(o.comments));
        return m;
    }

    static Object myPhoto(Store s, StandInServer.Req r, Store.Account a, int end) {
        boolean vip = r.param("act").equals("2");
        List<Object> rows = new ArrayList<>();
        for (int i = s.orders.size() - 1; i >= 0; i--) {
            Store.Order o = s.orders.get(i);
            if (o.owner != a || o.vip != vip) continue;
            if (vip) {
                rows.add(object("id", Integer.toString(o.id), "fenlei", o.svc.cat, "name", o.svc.name, "photo_image", abs(r, o.photoImages),
                        "time", Store.time(o.created), "content", "下单数量：" + o.num + o.svc.unit + "<br>消耗积分：" + o.cost + o.material,
                        "sq_order", sqOrder(o), "sq_tui", 0, "tui_text", ""));
            } else {
                int status = o.paused ? 2 : o.done >= o.num ? 1 : 0;
                rows.add(object("id", o.id, "a_num", o.num, "b_num", o.done, "spid", toInt(o.svc.sid, 0), "photo_image", abs(r, o.photoImages),
                        "fenlei", o.svc.cat, "name", o.svc.name,
                        "content", "已完成 <font color=#FF5722>" + o.done + "</font>/" + o.num + o.svc.unit + (o.top ? "，已置顶" : ""),
                        "time", Store.time(o.created), "top", o.top ? 1 : 0, "status", status, "linked", 0, "share", o.shared ? 1 : 0,
                        "error_text", o.paused ? "该任务被多次投诉，已暂停并退回剩余积分" : "", "re_time", (int) UserApi.refreshWait(o)));
            }
        }
        return object("msg", true, "code", 0, "content", "", "data", Store.page(rows, end));
    }

    static String sqOrder(Store.Order o) {
        return "SQ" + Store.day(o.created).replace("-", "") + o.id;
    }

    static Object checkComm(Store s, StandInServer.Req r, Store.Account a, int end) {
        Store.Order o = s.order(toInt(r.param("oid"), 0));
        if (o == null || o.owner != a) return object("msg", false, "content", "任务不存在");
        List<Object> rows = new ArrayList<>();
        for (Store.Comment c : o.left)
            if (!c.reported)
                rows.add(object("id", Integer.toString(c.id), "userport", abs(r, c.by.video.avatar), "username", c.by.video.name, "content", c.content));
        return object("msg", true, "content", "", "data", Store.page(rows, end));
    }

    // ---- records ----

    static Object moneyRecord(Store.Account a, int end) {
        List<Object> rows = new ArrayList<>();
        for (Store.Record rec : a.records)
            rows.add(object("name", rec.name, "text", rec.text, "plus_less", rec.plusLess, "time", Store.time(rec.time)));
        return object("msg", true, "code", 0, "content", "", "data", Store.page(rows, end));
    }

    static Object exchangeRecord(Store s, StandInServer.Req r, Store.Account a, int end) {
        List<Object> rows = new ArrayList<>();
        for (int i = s.exchanges.size() - 1; i >= 0; i--) {
            Store.Exchange e = s.exchanges.get(i);
            if (e.by != a) continue;
            rows.add(object("id", Integer.toString(e.id), "title", e.item.title, "num", Integer.toString(e.num), "unit", e.item.unit, "edit", e.edit,
                    "time", Store.time(e.time), "images", abs(r, e.item.image), "status", e.status, "error_str", ""));
        }
        return object("msg", true, "content", "", "data", Store.page(rows, end));
    }

    static Object treasureRecord(Store s, Store.Account a, int end) {
        List<Object> rows = new ArrayList<>();
        for (int i = s.rounds.size() - 1; i >= 0; i--) {
            Store.Round round = s.rounds.get(i);
            if (!round.entries.containsKey(a)) continue;
            int n = round.entries.get(a);
            Map<String, Object> m = object("title", round.name.replaceAll("<[^>]+>", ""), "content", "参与" + n + "次，消耗" + (n * round.money) + "积分", "opener", round.winner != null ? 1 : 0);
            if (round.winner != null) m.put("winner", object("userid", Integer.toString(round.winner.id), "username", round.winner.video.name));
            rows.add(m);
        }
        return object("msg", true, "code", 0, "content", "", "data", Store.page(rows, end));
    }

    static Object spreadArr(Store s, StandInServer.Req r, Store.Account a) {
        List<Object> rows = new ArrayList<>();
        for (Store.Account b : s.accounts)
            if (b.inviterId == a.id) rows.add(object("images", abs(r, b.video.avatar), "username", b.video.name, "time", Store.time(b.created)));
        return object("msg", true, "code", 0, "content", "", "data", rows);
    }

    // ---- agent plan ----

    static Object dailiCount(Store s, Store.Account a) {
        if (a.daili != 1) return object("msg", false, "content", "你还未加入拉新激励计划");
        int today = 0, all = 0;
        for (Store.Account b : s.accounts) {
            if (b.agentId != a.id) continue;
            all++;
            if (Store.day(b.created).equals(Store.day(now()))) today++;
        }
        List<Object> rows = new ArrayList<>();
        rows.add(object("title", "今日拉新", "money", Integer.toString(today)));
        rows.add(object("title", "累计拉新", "money", Integer.toString(all)));
        rows.add(object("title", "今日佣金", "money", "0.00"));
        rows.add(object("title", "累计佣金", "money", "0.00"));
        return object("msg", true, "content", "", "data", rows);
    }

    static Object dailiDetails(Store s, StandInServer.Req r, Store.Account a, int end) {
        if (a.daili != 1) return object("msg", false, "content", "你还未加入拉新激励计划");
        int day = 0, month = 0, all = 0, second = 0;
        List<Object> rows = new ArrayList<>();
        for (int i = s.accounts.size() - 1; i >= 0; i--) {
            Store.Account b = s.accounts.get(i);
            Store.Account parent = s.byId(b.agentId);
            if (parent != null && parent.agentId == a.id) second++;
            if (b.agentId != a.id) continue;
            all++;
            if (Store.day(b.created).substring(0, 7).equals(Store.day(now()).substring(0, 7))) month++;
            if (Store.day(b.created).equals(Store.day(now()))) day++;
            rows.add(object("title", "新用户注册", "money", 0f, "content", "用户ID：" + b.id + " 通过你的链接注册", "time", Store.time(b.created)));
        }
        List<Object> images = new ArrayList<>();
        images.add(object("images", a.rmbImages[0].isEmpty() ? "" : abs(r, a.rmbImages[0])));
        images.add(object("images", a.rmbImages[1].isEmpty() ? "" : abs(r, a.rmbImages[1])));
        return object("msg", true, "content", "", "day_regs", Integer.toString(day), "day_money", "0.00", "month_regs", Integer.toString(month),
                "month_money", "0.00", "all_regs", Integer.toString(all), "all_money", "0.00", "daili_money", "0.00",
                "daili_prop", a.dailiProp, "daili_prop_2", a.dailiProp2, "spread2_b_num", Integer.toString(second),
                "rmb_images", object("data", images), "data", Store.page(rows, end));
    }

    static Object activateSecondary(Store.Account a) {
        if (a.daili != 1) return fail("你还未加入拉新激励计划");
        if (toInt(a.dailiProp, 0) <= 40 || toInt(a.dailiProp2, 0) != 0) return fail("二级奖励已激活，无需重复操作");
        a.dailiProp = "40";
        a.dailiProp2 = "5";
        return ok("激活成功，一级分成40%，二级分成5%");
    }

    // ---- live previews ----

    static List<Store.Live> liveRows(Store s, boolean pushOnly) {
        List<Store.Live> rows = new ArrayList<>();
        for (Store.Live l : s.lives)
            if (now() < l.start + l.hours * 3600L && (!pushOnly || l.push)) rows.add(l);
        return rows;
    }

    static Map<String, Object> liveTop(Store s, String base) {
        List<Object> data = new ArrayList<>();
        for (Store.Live l : liveRows(s, true))
            data.add(object("username", l.owner.video.name, "type", l.label, "sign", l.sign, "intent_url", "kwai://profile/" + l.owner.video.userId,
                    "user_images", l.owner.video.avatar.startsWith("http") ? l.owner.video.avatar : base + l.owner.video.avatar));
        return object("msg", true, "data", data);
    }

    static Object liveArr(Store s, StandInServer.Req r) {
        List<Object> rows = new ArrayList<>();
        for (int i = s.lives.size() - 1; i >= 0; i--) {
            Store.Live l = s.lives.get(i);
            boolean on = now() >= l.start && now() < l.start + l.hours * 3600L;
            String text = on ? "进入直播间" : now() < l.start ? Store.time(l.start).substring(11) + " 开播" : "已结束";
            rows.add(object("port_image", abs(r, l.owner.video.avatar), "username", l.owner.video.name, "label", l.label, "sign", l.sign,
                    "status", on ? 1 : 0, "start_time_text", text, "intent_url", "kwai://profile/" + l.owner.video.userId));
        }
        return object("msg", true, "code", 0, "content", "", "data", Store.page(rows, toInt(r.param("end"), 0)));
    }

    // ---- points shop ----

    static Object exchangeArray(Store s, StandInServer.Req r) {
        List<Object> rows = new ArrayList<>();
        for (Store.Item i : s.items)
            rows.add(object("images", abs(r, i.image), "id", i.id, "status", i.stock > 0 ? 1 : 0, "error_str", i.stock > 0 ? "" : "已兑完",
                    "title", i.title, "price", i.price));
        return object("data", rows);
    }

    static Object exchangeDetails(Store s, StandInServer.Req r) {
        Store.Item i = s.item(toInt(r.param("pid"), 0));
        if (i == null) return object("id", toInt(r.param("pid"), 0), "title", "", "status", 0, "error_str", "商品不存在或已下架", "edit", new ArrayList<Object>());
        return object("images", abs(r, i.image), "title", i.title, "status", i.stock > 0 ? 1 : 0, "error_str", i.stock > 0 ? "" : "已兑完",
                "xg_num", i.xgNum, "xg_time", i.xgTime, "unit", i.unit,
                "desc", i.desc + (i.minLevel > 0 ? "<br>VIP" + i.minLevel + "及以上会员专享" : ""), "edit", editRows(i.edit), "price", i.price,
                "id", i.id, "sto_num", i.stock);
    }
}
