/*
 * Stands in for the server's order/h_commpay.php (publish an order, take/finish/cancel/complain about a task) and
 * order/oquery.php (progress of a VIP order). Points are deducted when an order is published and credited once per
 * finished task.
 */
package com.zenvoza.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import static com.zenvoza.standin.Store.object;
import static com.zenvoza.standin.Store.fail;
import static com.zenvoza.standin.Store.now;
import static com.zenvoza.standin.Store.ok;
import static com.zenvoza.standin.Store.toInt;

class OrderApi {

    static Object handle(Store s, StandInServer.Req r) {
        String id = r.param("id");
        boolean known = r.path.equals("order/oquery.php") ? id.equals("query")
                : java.util.Arrays.asList("upComm", "upKComm", "verfiterTask", "sendTask", "cancelTask", "complaintTask").contains(id);
        if (!known) return fail("未知的操作：" + id);
        Store.Account a = s.byToken(r.param("token"));
        if (a == null) return fail("登录已失效，请重新验证筷抙账号");
        if (r.path.equals("order/oquery.php")) return query(s, r, a);
        switch (id) {
            case "upComm": return publish(s, r, a, false);
            case "upKComm": return publish(s, r, a, true);
            case "verfiterTask": return verifyTask(s, r, a);
            case "sendTask": return sendTask(s, r, a);
            case "cancelTask": return endTask(s, r, a, "cancelled");
            case "complaintTask": return endTask(s, r, a, "complained");
        }
        return fail("未知的操作：" + id);
    }

    static Object publish(Store s, StandInServer.Req r, Store.Account a, boolean vip) {
        Store.Service svc = Store.service(r.param("sid"));
        if (svc == null || (svc.v != 0) != vip) return fail("业务不存在或已下架");
        if (vip && Store.VIP_AREA[Store.level(a)].equals("0")) return fail("你的VIP等级还未开启VIP专区");
        int num = toInt(r.param("num"), 0);
        if (num < svc.minNum || num > 100000) return fail("数量不正确，最少" + svc.minNum + svc.unit);
        JsonObject str;
        try {
            JsonElement el = new JsonParser().parse(r.param("str"));
            str = el.getAsJsonObject();
        } catch (Exception e) {
            return fail("作品信息格式不正确");
        }
        String photoId = str.has("photoId") ? str.get("photoId").getAsString() : "";
        String photoImages = str.has("photoImages") ? str.get("photoImages").getAsString() : "";
        if (photoId.isEmpty()) return fail("作品信息缺失");
        List<String> comments = null;
        if (!r.param("custComm").isEmpty()) {
            try {
                comments = StandInServer.GSON.fromJson(r.param("custComm"), new TypeToken<List<String>>() {}.getType());
            } catch (Exception e) {
                return fail("自定义评论格式不正确");
            }
        }
        boolean top = r.param("top").equals("1");
        boolean card = top && a.topNum >= 1;
        int cost = num * svc.price;
        if (top) {
            int rebate = toInt(Store.TOP_REBATE[Store.level(a)], 100);
            cost += (card ? 0 : Store.TOP_MONEY * Math.min(rebate, 100) / 100) + num * Store.TOP_EXTRA + num * Store.TOP_SERVICE;
        }
        if (a.money < cost) return object("msg", false, "code", 8000, "content", "积分不足", "cha", Integer.toString(cost - a.money));
        Store.Order o = s.newOrder(a, svc, num, photoId, photoImages, vip);
        o.cost = cost;
        o.top = top;
        if (vip && str.has("kwaiUserId")) o.kwaiUserId = str.get("kwaiUserId").getAsString();
        for (String[] f : svc.edit) if (str.has(f[3])) o.material += "<br>" + f[0] + "：" + Pages.esc(str.get(f[3]).getAsString());
        if (comments != null) o.comments.addAll(comments);
        if (card) a.topNum--;
        s.addMoney(a, -cost, vip ? "VIP业务下单" : "发布任务", svc.name + " " + num + svc.unit + (top ? "（置顶）" : ""));
        return ok((vip ? "下单成功" : "发布成功") + "，消耗" + cost + "积分");
    }

    static Store.Task openTask(Store s, StandInServer.Req r, Store.Account a) {
        Store.Order o = s.order(toInt(r.param("oid"), 0));
        return o == null ? null : s.lastTask(o, a);
    }

    static Object verifyTask(Store s, StandInServer.Req r, Store.Account a) {
        Store.Task t = openTask(s, r, a);
        if (t == null || !t.state.equals("matched") || !s.open(t)) return object("msg", false, "code", 0, "content", "任务已失效，请重新匹配");
        t.state = "doing";
        t.time = now();
        Store.Order o = t.order;
        String what = o.svc.isPhoto == 1 ? "在打开的作品中完成" + o.svc.name.substring(2) : "在打开的主页中点击关注";
        return object("msg", true, "code", 0, "content", "", "task_title", o.svc.name + "任务",
                "task_content", "请使用筷抙号 <font color=#FF5722>" + t.doerVideo.number + "</font> " + what
                        + "，完成后返回软件提交，奖励<font color=#FF5722>" + o.svc.hPrice + "</font>积分");
    }

    static Object sendTask(Store s, StandInServer.Req r, Store.Account a) {
        Store.Task t = openTask(s, r, a);
        if (t == null) return object("msg", false, "code", 1999, "content", "任务不存在，请重新匹配");
        if (t.state.equals("done")) return object("msg", false, "code", 9000, "content", "该任务已提交过，请勿重复提交");
        if (t.state.equals("cancelled") || t.state.equals("complained")) return object("msg", false, "code", 1999, "content", "任务已取消，请重新匹配");
        if (!s.open(t)) {
            t.state = "cancelled";
            return object("msg", false, "code", 1999, "content", "任务已超时，请重新匹配");
        }
        Store.Order o = t.order;
        t.state = "done";
        o.done++;
        if (o.svc.sid.equals("13")) {
            Store.Comment c = new Store.Comment();
            c.id = s.nextCommentId++;
            c.by = a;
            c.content = o.comments.isEmpty() ? "已评论" : Store.unb64(o.comments.get((o.done - 1) % o.comments.size()));
            o.left.add(c);
        }
        s.addMoney(a, o.svc.hPrice, "完成互动", o.svc.name + " 互动号：" + o.id);
        return object("msg", true, "code", 0, "content", "互动成功，获得<font color=#FF5722>" + o.svc.hPrice + "</font>积分");
    }

    static Object endTask(Store s, StandInServer.Req r, Store.Account a, String state) {
        Store.Task t = openTask(s, r, a);
        if (t == null || !s.open(t)) return fail("任务不存在或已结束");
        t.state = state;
        if (state.equals("cancelled")) {
            a.cancels++;
            return ok("已取消");
        }
        Store.Order o = t.order;
        o.complaints++;
        if (o.complaints >= 3 && !o.paused && o.done < o.num) {
            o.paused = true;
            int back = (o.num - o.done) * o.svc.price;
            s.addMoney(o.owner, back, "任务暂停退回", o.svc.name + " 任务" + o.id + " 被多次投诉");
        }
        return ok("已接受投诉请求，正在核实处理");
    }

    static Object query(Store s, StandInServer.Req r, Store.Account a) {
        Store.Order o = s.order(toInt(r.param("orderid"), 0));
        if (o == null || o.owner != a || !o.vip) return object("msg", false, "code", 0, "content", "订单不存在");
        String state = o.done == 0 ? "1" : o.done < o.num ? "2" : "3";
        return object("msg", true, "code", 0, "content", "", "money", Integer.toString(o.cost), "ratio", "0", "order_state", state,
                "need_num_0", Integer.toString(o.num), "start_num", "0", "now_num", Integer.toString(o.done));
    }
}
