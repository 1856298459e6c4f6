/*
 * Stands in for the server's myuser.php (start-up config, login, account, points, sign-in, gift, sms, sub-accounts,
 * treasure, live previews, exchange, agent plan) and update.php (payout QR image upload). Replies use the field names
 * and JSON types of the Entity class the app parses each reply into.
 */
package com.zenvoza.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.zenvoza.standin.Store.object;
import static com.zenvoza.standin.Store.fail;
import static com.zenvoza.standin.Store.now;
import static com.zenvoza.standin.Store.ok;
import static com.zenvoza.standin.Store.toInt;

class UserApi {

    static final List<String> TOKEN_OPS = java.util.Arrays.asList("user_info", "gift_status", "gift", "share_d", "appstore", "getShortUrl",
            "sendCheckComm", "getPayStatus", "getTreasure", "parWrest", "small_status", "small", "un_small", "getKwaiPhoto", "getSmsCode",
            "verfiterSmsCode", "getDailiContent", "mianDaili", "addLive", "bindingSpread", "rePhoto", "share_h", "setPhotoTop", "verfiterCode",
            "sendExchange");

    static Object handle(Store s, StandInServer.Req r) {
        String id = r.param("id");
        switch (id) {
            case "start": return start(s, r);
            case "login": return login(s, r);
            case "svip_privile_arr": return svipPrivileArr();
            case "liveDot": return ok(Integer.toString(ListApi.liveRows(s, false).size()));
            case "kwai_number": return kwaiNumber(s, r);
            case "sameCity": return sameCity(s, r);
        }
        if (!TOKEN_OPS.contains(id)) return fail("未知的操作：" + id);
        Store.Account a = s.byToken(r.param("token"));
        if (a == null) return fail("登录已失效，请重新验证筷抙账号");
        switch (id) {
            case "user_info": return userInfo(s, r, a, false);
            case "gift_status": return giftStatus(a);
            case "gift": return gift(s, a);
            case "share_d": return shareSign(s, r, a);
            case "appstore": return appstore(s, a);
            case "getShortUrl": return shortUrl(s, r);
            case "sendCheckComm": return reportComment(s, r, a);
            case "getPayStatus": return payStatus(a);
            case "getTreasure": return treasure(s, r, a);
            case "parWrest": return joinTreasure(s, r, a);
            case "small_status": return smallStatus(s, r, a);
            case "small": return addSmall(s, r, a);
            case "un_small": return unSmall(r, a);
            case "getKwaiPhoto": return kwaiPhoto(r, a);
            case "getSmsCode": return smsCode(s, r, a);
            case "verfiterSmsCode": return verifySms(s, r, a);
            case "getDailiContent": return object("msg", true, "content", dailiText(), "money", Store.DAILI_PRICE);
            case "mianDaili": return freeDaili(s, a);
            case "addLive": return addLive(s, r, a);
            case "bindingSpread": return bindSpread(s, r, a);
            case "rePhoto": return rePhoto(s, r, a);
            case "share_h": return shareTask(s, r, a);
            case "setPhotoTop": return setTop(s, r, a);
            case "verfiterCode":
                if (r.param("codeTicket").isEmpty() || r.param("randStr").isEmpty()) return fail("人机验证失败，请重试");
                a.cancels = 0;
                return ok("验证通过");
            case "sendExchange": return exchange(s, r, a);
        }
        return fail("未知的操作：" + id);
    }

    // ---- start-up config: fields named as the application.* fields they fill ----

    static Object start(Store s, StandInServer.Req r) {
        String b = r.base;
        List<Object> sorts = new ArrayList<>();
        Map<String, Object> cat = null;
        for (Store.Service v : Store.SERVICES) {
            if (cat == null || !cat.get("id").equals(v.cat)) {
                cat = object("id", v.cat, "images", b + "img/sort_" + v.cat + ".png", "sortName", v.sortName, "data", new ArrayList<Object>());
                sorts.add(cat);
            }
            @SuppressWarnings("unchecked") List<Object> data = (List<Object>) cat.get("data");
            data.add(object("v", v.v, "id", v.sid, "h_price", Integer.toString(v.hPrice), "images", b + "img/task_" + v.sid + ".png",
                    "name", v.name, "isPhoto", v.isPhoto, "color", java.util.Arrays.asList(v.color)));
        }
        List<Object> ads = new ArrayList<>();
        ads.add(object("ad_type", 1, "click_type", 5, "title", "拉新激励计划", "sub_title", "邀请好友赚佣金", "btn_title", "去看看",
                "images", b + "img/ad_daili.png", "content", content("", false, "拉新激励计划", "", "acDailiContent")));
        ads.add(object("ad_type", 1, "click_type", 2, "title", "新手教程", "sub_title", "三分钟学会互粉", "btn_title", "查看",
                "images", b + "img/ad_help.png", "content", content(b + "html/help.php?id=newbie", true, "新手教程", "", "")));
        ads.add(object("ad_type", 2, "click_type", 5, "title", "积分兑好礼", "sub_title", "", "btn_title", "",
                "images", b + "img/ad_exchange.png", "content", content("", false, "积分兑好礼", "", "acExChange")));
        List<Object> doing = new ArrayList<>();
        doing.add(object("end_time", "长期有效", "type", 5, "images", b + "img/doing_treasure.png", "title", "积分夺宝，人满即开",
                "content", content("", false, "积分夺宝", "", "acTreasure")));
        doing.add(object("end_time", "长期有效", "type", 5, "images", b + "img/doing_exchange.png", "title", "积分兑好礼",
                "content", content("", false, "积分兑好礼", "", "acExChange")));
        doing.add(object("end_time", "长期有效", "type", 2, "images", b + "img/doing_daili.png", "title", "拉新激励计划说明",
                "content", content(b + "html/help.php?id=daili", false, "拉新激励计划", "", "")));
        List<Object> shareData = new ArrayList<>();
        shareData.add(share(b, "红人阁·筷抙互粉神器", "互粉互赞，作品上热门就这么简单"));
        shareData.add(share(b, "我在红人阁免费涨粉", "每天签到领积分，积分换互动，快来试试"));
        List<Object> spread = new ArrayList<>();
        spread.add(share(b, "邀请你加入红人阁", "注册即送" + Store.NEW_USER_POINTS + "积分，填写我的ID再领" + Store.INVITED_GIFT + "积分"));
        List<Integer> userExp = new ArrayList<>();
        for (int e : Store.USER_EXP) userExp.add(e);
        String jump = b + "html/jump_v2.php?s={userid}&u=";
        return object("msg", true, "code", 0, "content", "",
                "sortData", sorts,
                "adData", ads,
                "doingData", doing,
                "live", ListApi.liveTop(s, b).get("data"),
                "share_data", shareData,
                "spread", spread,
                "mianJson", object("sign", Integer.toString(Store.SIGN_POINTS), "limited", Integer.toString(Store.GIFT_POINTS),
                        "spread", Integer.toString(Store.SPREAD_POINTS), "phone", Integer.toString(Store.PHONE_POINTS),
                        "spread_content", "每邀请一位好友注册，你获得<font color=#FF5722>" + Store.SPREAD_POINTS + "</font>积分；好友填写你的ID可再领"
                                + Store.INVITED_GIFT + "积分"),
                "fansData", object("commTopMoney", Integer.toString(Store.TOP_MONEY), "commTopExtraMoney", Integer.toString(Store.TOP_EXTRA),
                        "commTopServiceMoney", Integer.toString(Store.TOP_SERVICE), "liveMoney", Integer.toString(Store.LIVE_MONEY),
                        "livePushMoney", Integer.toString(Store.LIVE_PUSH_MONEY)),
                "userExp", userExp,
                "app_str", object("jump_url", jump, "service_ver", s.serviceVersion,
                        "update_str", "<p>版本 " + s.serviceVersion + " 更新内容：</p><p>1. 修复已知问题</p><p>2. 优化任务匹配速度</p>",
                        "down_url", b + "down/hongrenge_" + s.serviceVersion + ".apk", "down_url2", b + "html/down.php"),
                "jumpUrl", jump,
                "kfqq", "[web]" + b + "html/kefu.php?token={token}",
                "gg_text", "<p><b>欢迎使用红人阁</b></p><p>每日签到、限时领积分、邀请好友都能获得积分，积分可用于发布互动任务。</p>",
                "ser_gg_id", 1, "gg_display", 0,
                "ser_daili_gg_id", 1, "daili_gg_text", "<p>佣金每日结算，满10元可提取到微信或支付宝。</p>",
                "wxpay_str", object("status", 1, "type", "H5"),
                "alipay_str", object("status", 1, "type", "WEB"),
                "qqpay_str", object("status", 1, "type", "WEB"),
                "bug", true);
    }

    static Map<String, Object> content(String url, boolean token, String title, String appName, String actName) {
        return object("url", url, "token", token, "title", title, "app_name", appName, "act_name", actName);
    }

    static Map<String, Object> share(String b, String title, String description) {
        return object("url", b + "html/down.php", "title", title, "description", description, "images", b + "img/share.png");
    }

    // ---- login and account ----

    static Object login(Store s, StandInServer.Req r) {
        String kwai = r.param("kwai_user").trim();
        if (kwai.length() < 2) return fail("筷抙账号无效，请重新验证");
        if (r.param("verfiterType").equals("1") && !s.issuedPhotos.contains(r.param("p2")))
            return fail(2, "没有检测到双击，请在弹出的作品中点亮双击后重试");
        Store.Video v = s.videoByUserId(kwai);
        if (v == null) v = s.newVideo(r.param("abc_user").isEmpty() ? kwai : r.param("abc_user"), kwai);
        Store.Account a = s.byVideo(v);
        if (a == null) {
            a = s.newAccount(v);
            Store.Account inviter = s.byId(toInt(r.param("shareid"), 0));
            if (inviter != null && inviter != a) s.invite(inviter, a);
            Store.Account agent = s.byId(toInt(r.param("spreadid"), 0));
            if (agent != null && agent != a) a.agentId = agent.id;
        }
        return userInfo(s, r, a, true);
    }

    static Object userInfo(Store s, StandInServer.Req r, Store.Account a, boolean login) {
        Map<String, Object> m = object("msg", true, "content", login ? "登录成功" : "",
                "userid", Integer.toString(a.id), "money", a.money, "spread_num", s.spreadNum(a), "spread_money", a.spreadMoney,
                "top_num", a.topNum, "issc", a.issc, "svip_exp", a.svipExp, "small", smallRows(r, a));
        if (login) {
            m.put("code", 0);
            m.put("userPort", abs(r, a.video.avatar));
            m.put("username", a.video.name);
            m.put("token", a.token);
            m.put("phone", a.phone);
            m.put("daili", a.daili);
            m.put("spread2_status", s.spread2Status(a));
        }
        return m;
    }

    static List<Object> smallRows(StandInServer.Req r, Store.Account a) {
        List<Object> rows = new ArrayList<>();
        for (Store.Small sm : a.smalls)
            rows.add(object("userid", sm.id, "username", sm.video.name, "kwai_user", sm.video.number, "userport", abs(r, sm.video.avatar), "zhu", 0));
        return rows;
    }

    static String abs(StandInServer.Req r, String url) {
        return url != null && (url.startsWith("img/") || url.startsWith("upload/")) ? r.base + url : url;
    }

    static Object svipPrivileArr() {
        List<Object> data = new ArrayList<>();
        for (int i = 0; i < Store.USER_EXP.length; i++)
            data.add(object("lv", Integer.toString(i), "top_rebate", Store.TOP_REBATE[i], "lb_time", Store.LB_TIME[i],
                    "money_addition", Store.MONEY_ADDITION[i], "refresh", Store.REFRESH[i], "vip_area", Store.VIP_AREA[i]));
        return object("msg", true, "code", 0, "data", data);
    }

    // ---- video account lookup and ownership check ----

    static Object kwaiNumber(Store s, StandInServer.Req r) {
        Store.Video v = s.lookupVideo(r.param("kwai_user"));
        if (v == null) return fail(1121, "未查找到该筷抙号");
        return ok(v.userId);
    }

    static Object sameCity(Store s, StandInServer.Req r) {
        Store.Account me = s.byToken(r.param("token"));
        List<Store.Work> works = new ArrayList<>();
        List<Store.Video> owners = new ArrayList<>();
        for (Store.Video v : s.videos) {
            if (me != null && v == me.video) continue;
            for (Store.Work w : v.works) {
                if (now() - w.time > 86400 * 30) continue;
                works.add(w);
                owners.add(v);
            }
        }
        int i = s.random.nextInt(works.size());
        s.issuedPhotos.add(works.get(i).photoId);
        return object("msg", true, "content", "", "user_id", owners.get(i).userId, "photo_id", works.get(i).photoId);
    }

    static Store.Video smallVideo(Store s, StandInServer.Req r) {
        Store.Video v = s.videoByUserId(r.param("kwai_user"));
        return v != null ? v : s.lookupVideo(r.param("kwai_user"));
    }

    static Object smallStatus(Store s, StandInServer.Req r, Store.Account a) {
        Store.Video v = smallVideo(s, r);
        if (v == null) return fail("未查找到该筷抙号");
        if (v == a.video) return fail("不能绑定当前登录的筷抙号");
        if (s.videoTaken(v)) return fail("该筷抙号已被绑定");
        if (a.smalls.size() >= 5) return fail("最多绑定5个小号");
        return ok("可以绑定");
    }

    static Object addSmall(Store s, StandInServer.Req r, Store.Account a) {
        Map<?, ?> check = (Map<?, ?>) smallStatus(s, r, a);
        if (!Boolean.TRUE.equals(check.get("msg"))) return object("msg", false, "content", check.get("content"));
        if (!s.issuedPhotos.contains(r.param("p2"))) return object("msg", false, "content", "没有检测到双击，请在弹出的作品中点亮双击后重试");
        Store.Small sm = new Store.Small();
        sm.id = s.nextSmallId++;
        sm.video = smallVideo(s, r);
        a.smalls.add(sm);
        return object("msg", true, "content", "小号绑定成功");
    }

    static Object unSmall(StandInServer.Req r, Store.Account a) {
        int uid = toInt(r.param("uid"), 0);
        for (Store.Small sm : a.smalls) {
            if (sm.id == uid) {
                a.smalls.remove(sm);
                return ok("解绑成功");
            }
        }
        return fail("小号不存在");
    }

    static Object kwaiPhoto(StandInServer.Req r, Store.Account a) {
        List<Object> data = new ArrayList<>();
        for (Store.Work w : a.video.works)
            data.add(object("photoId", w.photoId, "images", abs(r, w.images), "timestamp", Long.toString(w.time)));
        return object("msg", true, "code", 0, "content", "", "data", data);
    }

    // ---- free points ----

    static long giftWait(Store.Account a) {
        long interval = Long.parseLong(Store.LB_TIME[Store.level(a)]);
        return Math.max(0, a.lastGift + interval - now());
    }

    static Object giftStatus(Store.Account a) {
        long wait = giftWait(a);
        return wait > 0 ? fail(Store.duration(wait) + "后") : ok("可领取");
    }

    static Object gift(Store s, Store.Account a) {
        long wait = giftWait(a);
        if (wait > 0) return object("msg", false, "code", 0, "content", "还没到领取时间，请" + Store.duration(wait) + "后再来", "time", Store.duration(wait) + "后");
        a.lastGift = now();
        s.addMoney(a, Store.GIFT_POINTS, "限时免费积分", "VIP" + Store.level(a) + " 领取");
        return object("msg", true, "code", 0, "content", "领取成功，获得" + Store.GIFT_POINTS + "积分", "time", Store.duration(giftWait(a)) + "后");
    }

    static Object shareSign(Store s, StandInServer.Req r, Store.Account a) {
        String type = r.param("type");
        if (!type.equals("wx") && !type.equals("wxpy") && !type.equals("qq") && !type.equals("qzone")) return fail("未知的分享方式");
        String today = Store.day(now());
        if (today.equals(a.lastSignDay)) return fail("今天已经签到过了，明天再来吧");
        a.lastSignDay = today;
        s.addMoney(a, Store.SIGN_POINTS, "每日签到", "分享签到（" + type + "）");
        return ok("签到成功，获得" + Store.SIGN_POINTS + "积分");
    }

    static Object appstore(Store s, Store.Account a) {
        if (a.appstoreDone) return fail("已领取过好评奖励");
        a.appstoreDone = true;
        s.addMoney(a, Store.SIGN_POINTS, "好评奖励", "应用市场好评");
        return ok("感谢好评，获得" + Store.SIGN_POINTS + "积分");
    }

    static Object shortUrl(Store s, StandInServer.Req r) {
        String url = r.param("url");
        if (url.isEmpty()) return fail("链接为空");
        String code = null;
        for (Map.Entry<String, String> e : s.shortUrls.entrySet()) if (e.getValue().equals(url)) code = e.getKey();
        if (code == null) {
            code = Integer.toString(s.shortUrls.size() + 1000, 36);
            s.shortUrls.put(code, url);
        }
        return ok(r.base + "s/" + code);
    }

    static Object bindSpread(Store s, StandInServer.Req r, Store.Account a) {
        if (!s.spread2Status(a)) return object("msg", false, "content", "受邀礼物的领取入口已关闭");
        Store.Account inviter = s.byId(toInt(r.param("spreadid"), 0));
        if (inviter == null) return object("msg", false, "content", "该用户ID不存在，请检查后再试");
        if (inviter == a) return object("msg", false, "content", "不能填写自己的ID");
        s.invite(inviter, a);
        s.addMoney(a, Store.INVITED_GIFT, "受邀礼物", "邀请人ID：" + inviter.id);
        return object("msg", true, "content", "领取成功，获得" + Store.INVITED_GIFT + "积分");
    }

    // ---- phone ----

    static Object smsCode(Store s, StandInServer.Req r, Store.Account a) {
        String phone = r.param("phone").trim();
        if (!phone.matches("1\\d{10}")) return fail("请输入正确的手机号码");
        if (a.phone.length() >= 11) return fail("您已绑定过手机号码");
        for (Store.Account b : s.accounts) if (b.phone.equals(phone)) return fail("该手机号已被其他账号绑定");
        Store.Sms old = s.sms.get(phone);
        if (old != null && now() - old.time < 60) return fail("发送太频繁，请" + (60 - (now() - old.time)) + "秒后再试");
        Store.Sms sms = new Store.Sms();
        sms.code = String.format("%04d", s.random.nextInt(10000));
        sms.time = now();
        s.sms.put(phone, sms);
        return ok("验证码已发送至" + phone.substring(0, 3) + "****" + phone.substring(7));
    }

    static Object verifySms(Store s, StandInServer.Req r, Store.Account a) {
        String phone = r.param("phone").trim();
        Store.Sms sms = s.sms.get(phone);
        if (a.phone.length() >= 11) return fail("您已绑定过手机号码");
        if (sms == null || now() - sms.time > 600) return fail("验证码已失效，请重新获取");
        if (!sms.code.equals(r.param("sms").trim())) return fail("验证码错误");
        s.sms.remove(phone);
        a.phone = phone;
        s.addMoney(a, Store.PHONE_POINTS, "绑定手机", phone.substring(0, 3) + "****" + phone.substring(7));
        return ok("绑定成功，获得" + Store.PHONE_POINTS + "积分");
    }

    // ---- payment (unpaid unless a test settles one) ----

    /** A settled order buys the pay-list package of its money, or, for ADD_DAILI, joins the agent plan. */
    static void settle(Store s, Store.Account a, Store.Pay pay) {
        if (pay.paid) return;
        pay.paid = true;
        if (pay.attr.equals("ADD_DAILI")) {
            a.daili = 1;
            return;
        }
        for (int[] p : Store.PACKAGES) {
            if (!Integer.toString(p[1]).equals(pay.money)) continue;
            pay.num = p[0] + p[2];
            a.topNum += p[4];
            a.issc = 1;
            s.addMoney(a, pay.num, "积分赞助", "赞助" + pay.money + "元");
        }
    }

    /** A settled order is answered paid once. */
    static Object payStatus(Store.Account a) {
        for (Store.Pay p : a.pays) {
            if (!p.paid || p.answered) continue;
            p.answered = true;
            return object("msg", true, "code", 0, "num", p.num, "nlb", false);
        }
        return object("msg", false, "code", 0, "num", 0, "nlb", false);
    }

    // ---- comments on my comment tasks ----

    static Object reportComment(Store s, StandInServer.Req r, Store.Account a) {
        int pid = toInt(r.param("pid"), 0);
        for (Store.Order o : s.orders) {
            if (o.owner != a) continue;
            for (Store.Comment c : o.left) {
                if (c.id != pid) continue;
                if (c.reported) return fail("已举报过该评论");
                c.reported = true;
                return ok("举报成功，我们会尽快核实处理");
            }
        }
        return fail("评论不存在");
    }

    // ---- treasure ----

    static Object treasure(Store s, StandInServer.Req r, Store.Account a) {
        Store.Round round = s.currentRound();
        Map<String, Object> m = object("msg", true, "content", "", "tid", round.id, "current_people", round.count(), "people", round.people,
                "money", round.money, "name", round.name, "u_people", round.entries.containsKey(a) ? round.entries.get(a) : 0,
                "images", r.base + "img/treasure.png", "opener", round.winner != null ? 1 : 0,
                "treasure_money", Integer.toString(round.people * round.money));
        if (round.winner != null) {
            m.put("toTid", round.id + 1);
            m.put("toTime", (int) Math.max(0, round.openTime + 60 - now()));
            m.put("winner", object("username", round.winner.video.name, "userid", Integer.toString(round.winner.id), "userImages", abs(r, round.winner.video.avatar)));
        }
        List<Object> people = new ArrayList<>();
        for (Map.Entry<Store.Account, Integer> e : round.entries.entrySet())
            people.add(object("userImages", abs(r, e.getKey().video.avatar), "username", e.getKey().video.name, "people", Integer.toString(e.getValue())));
        m.put("people_data", Store.page(people, toInt(r.param("end"), 0)));
        return m;
    }

    static Object joinTreasure(Store s, StandInServer.Req r, Store.Account a) {
        Store.Round round = s.currentRound();
        int cs = toInt(r.param("cs"), 0);
        if (toInt(r.param("tid"), 0) != round.id || round.winner != null) return fail("本期宝箱已结束，请刷新后参与下一期");
        if (cs < 1) return fail("请输入正确的参与次数");
        if (cs > round.people - round.count()) return fail("本期最多还能参与" + (round.people - round.count()) + "次");
        int cost = cs * round.money;
        if (a.money < cost) return fail("积分不足，参与" + cs + "次需要" + cost + "积分");
        s.addMoney(a, -cost, "积分夺宝", "第" + round.id + "期参与" + cs + "次");
        round.entries.put(a, (round.entries.containsKey(a) ? round.entries.get(a) : 0) + cs);
        if (round.count() >= round.people) s.draw(round);
        return ok("参与成功，消耗" + cost + "积分");
    }

    // ---- agent plan ----

    static String dailiText() {
        return "<p><b>拉新激励计划</b></p><p>加入后，你邀请的好友每次赞助充值，你都能获得一定比例的佣金。</p>"
                + "<p>邀请满" + Store.FREE_DAILI_INVITES + "位好友可免费加入，也可直接加入。</p>";
    }

    static Object freeDaili(Store s, Store.Account a) {
        if (a.daili == 1) return fail("你已经加入了拉新激励计划");
        int n = s.spreadNum(a);
        if (n < Store.FREE_DAILI_INVITES)
            return fail(8000, "免费加入需要邀请" + Store.FREE_DAILI_INVITES + "位好友，你已邀请" + n + "位");
        a.daili = 1;
        return ok("加入成功，欢迎加入拉新激励计划");
    }

    static Object upload(Store s, StandInServer.Req r) {
        Store.Account a = s.byToken(r.param("token"));
        if (!r.param("id").equals("rmb_images")) return fail("未知的操作：" + r.param("id"));
        if (a == null) return fail("登录已失效，请重新验证筷抙账号");
        if (a.daili != 1) return fail("你还未加入拉新激励计划");
        int type = toInt(r.param("type"), -1);
        byte[] img = r.files.get("images");
        if (type != 0 && type != 1) return fail("未知的收款方式");
        if (img == null || img.length == 0) return fail("没有收到图片，请重新选择");
        String name = "upload/" + a.id + "_" + type + "_" + now() + ".png";
        s.uploads.put(name, img);
        a.rmbImages[type] = name;
        return ok("上传成功");
    }

    // ---- live previews ----

    static Object addLive(Store s, StandInServer.Req r, Store.Account a) {
        String sign = r.param("user_sign").trim();
        long start = toInt(r.param("start_time"), 0);
        int hours = toInt(r.param("live_time"), 0);
        boolean push = r.param("ispush").equals("1");
        if (sign.isEmpty()) return fail("请输入直播介绍");
        if (r.param("label").isEmpty()) return fail("请选择直播类型标签");
        if (start < now() - 300) return fail("开播时间不能小于当前的时间");
        if (hours < 1 || hours > 12) return fail("直播时长为1-12小时");
        int cost = hours * Store.LIVE_MONEY + (push ? hours * Store.LIVE_PUSH_MONEY : 0);
        if (a.money < cost) return object("msg", false, "code", 8000, "content", "积分不足", "cha", Integer.toString(cost - a.money));
        Store.Live l = new Store.Live();
        l.owner = a;
        l.sign = sign;
        l.label = r.param("label");
        l.start = start;
        l.hours = hours;
        l.push = push;
        s.lives.add(l);
        s.addMoney(a, -cost, "直播预告", l.label + " " + hours + "小时" + (push ? "（推送）" : ""));
        return ok("直播预告添加成功，消耗" + cost + "积分");
    }

    // ---- my published tasks ----

    static Store.Order myOrder(Store s, StandInServer.Req r, Store.Account a) {
        Store.Order o = s.order(toInt(r.param("oid"), 0));
        return o != null && o.owner == a && !o.vip ? o : null;
    }

    static long refreshWait(Store.Order o) {
        return Math.max(0, o.lastPush + Long.parseLong(Store.REFRESH[Store.level(o.owner)]) - now());
    }

    static Object rePhoto(Store s, StandInServer.Req r, Store.Account a) {
        Store.Order o = myOrder(s, r, a);
        if (o == null) return object("msg", false, "code", 0, "content", "任务不存在", "time", "0");
        if (o.done >= o.num || o.paused) return object("msg", false, "code", 0, "content", "任务已结束，无需刷新", "time", "0");
        long wait = refreshWait(o);
        if (wait > 0) return object("msg", false, "code", 0, "content", "刷新太频繁，请" + Store.duration(wait) + "后再试", "time", Long.toString(wait));
        o.lastPush = now();
        return object("msg", true, "code", 0, "content", "刷新成功，任务已排到前面", "time", Long.toString(refreshWait(o)));
    }

    static Object shareTask(Store s, StandInServer.Req r, Store.Account a) {
        Store.Order o = myOrder(s, r, a);
        if (o == null) return fail("任务不存在");
        if (o.done < o.num) return fail("任务完成后才能分享领积分");
        if (o.shared) return fail("该任务已经分享过了");
        o.shared = true;
        s.addMoney(a, Store.SHARE_TASK_POINTS, "分享任务", o.svc.name + " 任务" + o.id);
        return ok("分享成功，获得" + Store.SHARE_TASK_POINTS + "积分");
    }

    static Object setTop(Store s, StandInServer.Req r, Store.Account a) {
        Store.Order o = myOrder(s, r, a);
        if (o == null) return fail("任务不存在");
        if (o.top) return fail("该任务已经置顶");
        if (o.done >= o.num || o.paused) return fail("任务已结束，无需置顶");
        boolean card = a.topNum >= 1;
        int cost = (card ? 0 : Store.TOP_MONEY) + (o.num - o.done) * (Store.TOP_EXTRA + Store.TOP_SERVICE);
        if (a.money < cost) return object("msg", false, "code", 8000, "content", "积分不足", "cha", Integer.toString(cost - a.money));
        if (card) a.topNum--;
        o.top = true;
        s.addMoney(a, -cost, "任务置顶", o.svc.name + " 任务" + o.id + (card ? "（使用置顶卡）" : ""));
        return ok("置顶成功，消耗" + cost + "积分");
    }

    // ---- points shop ----

    static Object exchange(Store s, StandInServer.Req r, Store.Account a) {
        Store.Item item = s.item(toInt(r.param("sid"), 0));
        int num = toInt(r.param("num"), 0);
        if (item == null) return fail("商品不存在");
        if (Store.level(a) < item.minLevel) return fail(403, "该商品为VIP" + item.minLevel + "及以上会员专享");
        if (item.stock <= 0) return fail("已兑完，请等待补货");
        if (num < 1 || num > item.stock) return fail("兑换数量不正确，当前库存" + item.stock + item.unit);
        if (item.xgNum != 9999) {
            int had = 0;
            for (Store.Exchange e : s.exchanges)
                if (e.by == a && e.item == item && (item.xgTime == 0 || now() - e.time < item.xgTime * 3600L)) had += e.num;
            if (had + num > item.xgNum) return fail("超过限兑数量，你还能兑换" + Math.max(0, item.xgNum - had) + item.unit);
        }
        int cost = num * item.price;
        if (a.money < cost) return fail("积分不足，需要" + cost + "积分");
        StringBuilder edit = new StringBuilder();
        JsonObject fields;
        try {
            JsonElement el = new JsonParser().parse(r.param("edit").isEmpty() ? "{}" : r.param("edit"));
            fields = el.getAsJsonObject();
        } catch (Exception e) {
            return fail("填写的信息格式不正确");
        }
        for (String[] f : item.edit) {
            JsonElement v = fields.get(f[3]);
            if (v == null || v.getAsString().trim().isEmpty()) return fail(f[0]);
            edit.append(edit.length() > 0 ? " " : "").append(v.getAsString().trim());
        }
        Store.Exchange e = new Store.Exchange();
        e.id = s.nextExchangeId++;
        e.item = item;
        e.by = a;
        e.num = num;
        e.edit = edit.toString();
        e.time = now();
        e.status = item.topCard ? 2 : 0;
        s.exchanges.add(e);
        item.stock -= num;
        s.addMoney(a, -cost, "积分兑换", item.title + " * " + num + item.unit);
        if (item.topCard) {
            a.topNum += num;
            return ok("兑换成功，" + num + "张置顶卡已到账");
        }
        return ok("兑换成功，请在兑换记录中查看进度");
    }
}
