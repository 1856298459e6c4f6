/*
 * Stands in for the server's files and web pages (html/help.json, html/fenleicomm.json, html/help.php, html/material.php, html/jump_v2.php,
 * html/down.php, html/kefu.php, html/proxy/money.html, html/proxy/rmb.html, pay/payapi.php, s/<short link>, img/*.png,
 * upload/*, down/<current version>.apk) and for the video platform's web endpoints (www.kuaishoupay.com /h5/pay and /h5/api/userInfo,
 * www.gifshow.com /fw/user/<id>).
 */
package com.zenvoza.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenvoza.standin.Store.object;
import static com.zenvoza.standin.Store.now;
import static com.zenvoza.standin.Store.toInt;

class Pages {

    static StandInServer.Resp handle(Store s, StandInServer.Req r) {
        String p = r.path;
        if (p.equals("html/help.json")) return StandInServer.json(help(r));
        if (p.equals("html/fenleicomm.json")) return StandInServer.json(fenleiComm());
        if (p.equals("html/help.php")) return helpPage(r);
        if (p.equals("html/material.php")) return materialPage(s, r);
        if (p.equals("html/jump_v2.php") || p.equals("html/down.php")) return downPage(s, r);
        if (p.equals("html/kefu.php")) return kefuPage(s, r);
        if (p.equals("html/proxy/money.html") || p.equals("html/proxy/rmb.html")) return proxyPage(s, r);
        if (p.equals("pay/payapi.php")) return payPage(s, r);
        if (p.startsWith("s/") && s.shortUrls.containsKey(p.substring(2))) return shortPage(s.shortUrls.get(p.substring(2)));
        if (p.startsWith("img/") && p.endsWith(".png")) return png(p);
        if (p.startsWith("upload/") && s.uploads.containsKey(p))
            return StandInServer.Resp.bytes(200, "image/png", s.uploads.get(p), "upload " + s.uploads.get(p).length + "b");
        if (p.equals("down/hongrenge_" + s.serviceVersion + ".apk")) return apk(s.serviceVersion);
        if (p.equals("h5/pay")) return kwaiPayPage(s);
        if (p.equals("h5/api/userInfo")) return kwaiUserInfo(s, r);
        if (p.startsWith("fw/user/")) return gifshowProfile(s, p.substring(8));
        return StandInServer.Resp.bytes(404, "text/plain; charset=utf-8", ("not served: " + p).getBytes(StandardCharsets.UTF_8), "404 not served");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + title + "</title></head><body style=\"font-family:sans-serif;padding:12px\">" + body + "</body></html>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- json files ----

    static Object help(StandInServer.Req r) {
        List<Object> rows = new ArrayList<>();
        rows.add(object("name", "积分怎么获得？", "value", "每日分享签到得" + Store.SIGN_POINTS + "积分，<br>限时免费积分每次" + Store.GIFT_POINTS
                + "积分，<br>邀请好友每位" + Store.SPREAD_POINTS + "积分，<br>绑定手机得" + Store.PHONE_POINTS + "积分，<br>完成互动任务也能获得积分。"));
        rows.add(object("name", "发布的任务多久开始？", "value", "发布后立即进入匹配队列，其他用户匹配到即开始互动。置顶的任务优先匹配。"));
        rows.add(object("name", "互动任务超时了怎么办？", "value", "每个互动任务需在" + (Store.TASK_SECONDS / 60) + "分钟内提交，超时后请重新匹配。"));
        rows.add(object("name", "什么是小号？", "value", "把其他筷抙账号绑定为小号后，可以切换到小号做互动任务。<a href=\"" + r.base
                + "html/help.php?id=gifshow\">查看筷抙号教程</a>"));
        return rows;
    }

    static Object fenleiComm() {
        List<Object> rows = new ArrayList<>();
        rows.add(object("name", "夸赞", "value", Arrays.asList("拍得真好", "太有才了", "这个必须点赞", "越看越喜欢", "好作品，支持一下", "厉害了我的哥")));
        rows.add(object("name", "互动", "value", Arrays.asList("已关注，求回关", "来了来了", "每天都来看你", "一起加油", "互粉互赞走起")));
        rows.add(object("name", "美食", "value", Arrays.asList("看饿了", "求做法", "看起来好好吃", "这是哪家店", "口水流下来了")));
        return rows;
    }

    // ---- pages opened in the app's web views ----

    static StandInServer.Resp helpPage(StandInServer.Req r) {
        String id = r.param("id");
        if (id.equals("gifshow"))
            return StandInServer.Resp.html(page("查看筷抙号教程", "<h3>怎么找到筷抙号</h3><p>打开筷抙APP，点击左上角菜单，头像下方显示的就是你的筷抙号。"
                    + "也可以填写筷抙ID（个人主页链接中的数字）。</p>"));
        if (id.equals("daili"))
            return StandInServer.Resp.html(page("拉新激励计划", UserApi.dailiText()));
        return StandInServer.Resp.html(page("帮助", "<h3>新手教程</h3><p>1. 验证筷抙账号；2. 在互动大厅获取任务赚积分；3. 用积分发布任务，让别人帮你互粉点赞。</p>"));
    }

    /** A VIP order form's material: the page hands the fields' values to the app's bridge as k1=..&k2=..& */
    static StandInServer.Resp materialPage(Store s, StandInServer.Req r) {
        Store.Video v = s.videoByUserId(r.param("u"));
        if (v == null) return StandInServer.Resp.html(page("填写素材", "<p>用户不存在</p>"));
        String link = r.base + "fw/user/" + v.userId, note = "筷抙号" + v.number;
        return StandInServer.Resp.html(page("填写素材", "<p>主页链接：" + esc(link) + "</p><p>备注：" + esc(note) + "</p>"
                + "<script>function use(){appYaohuoJS.setMaterial(\"k1=" + link + "&k2=" + note + "&\");}</script>"
                + "<button onclick=\"use()\">使用这些素材</button>"));
    }

    static StandInServer.Resp downPage(Store s, StandInServer.Req r) {
        String u = r.param("u");
        String from = r.param("s").isEmpty() ? between(u, "?s=") : r.param("s");
        Store.Account inviter = s.byId(toInt(from.isEmpty() ? between(u, "?i=") : from, 0));
        String who = inviter == null ? "" : "<p>你的好友 <b>" + esc(inviter.video.name) + "</b>（ID：" + inviter.id + "）邀请你使用红人阁</p>";
        return StandInServer.Resp.html(page("红人阁", "<h3>红人阁·筷抙互粉神器</h3>" + who
                + "<p>注册即送" + Store.NEW_USER_POINTS + "积分。</p><p><a href=\"" + r.base + "down/hongrenge_" + s.serviceVersion + ".apk\">下载APP</a></p>"));
    }

    static String between(String s, String key) {
        int i = s.indexOf(key);
        if (i < 0) return "";
        String rest = s.substring(i + key.length());
        int amp = rest.indexOf('&');
        return amp < 0 ? rest : rest.substring(0, amp);
    }

    static StandInServer.Resp kefuPage(Store s, StandInServer.Req r) {
        Store.Account a = s.byToken(r.param("token"));
        String who = a == null ? "<p>未登录</p>" : "<p>用户ID：" + a.id + "，当前积分：" + a.money + "</p>";
        return StandInServer.Resp.html(page("联系客服", "<h3>联系客服</h3>" + who + "<p>客服在线时间 9:00-22:00，请描述你遇到的问题。</p>"));
    }

    static StandInServer.Resp proxyPage(Store s, StandInServer.Req r) {
        Store.Account a = s.byToken(r.param("token"));
        if (a == null || a.daili != 1) return StandInServer.Resp.html(page("佣金提取", "<p>你还未加入拉新激励计划</p>"));
        boolean rmb = r.path.endsWith("rmb.html");
        String body = "<h3>" + (rmb ? "提取到微信/支付宝" : "兑换软件积分") + "</h3><p>可提取佣金：0.00元</p>"
                + (rmb ? "<p>微信收款码：" + (a.rmbImages[0].isEmpty() ? "未设置" : "已设置") + "，支付宝收款码："
                + (a.rmbImages[1].isEmpty() ? "未设置" : "已设置") + "</p><p>满10元可提取。</p>" : "<p>1元佣金可兑换100积分，满1元可兑换。</p>");
        return StandInServer.Resp.html(page("佣金提取", body));
    }

    static StandInServer.Resp payPage(Store s, StandInServer.Req r) {
        Store.Account a = s.byToken(r.param("token"));
        if (!r.param("id").equals("h5") || a == null)
            return StandInServer.Resp.html(page("支付", "<p>" + (a == null ? "登录已失效，请重新验证账号" : "未知的支付请求") + "</p>"));
        Store.Pay pay = new Store.Pay();
        pay.id = s.nextPayId++;
        pay.type = r.param("type");
        pay.money = r.param("money");
        pay.attr = r.param("attr");
        pay.time = now();
        a.pays.add(pay);
        return StandInServer.Resp.html(page("正在发起支付", "<h3>赞助订单 " + pay.id + "</h3><p>支付方式：" + esc(pay.type) + "，金额：" + esc(pay.money)
                + "元</p><p>本服务器没有接入支付通道，订单会一直保持未支付。</p>"));
    }

    static StandInServer.Resp shortPage(String url) {
        return StandInServer.Resp.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"0;url="
                + esc(url) + "\"></head><body><a href=\"" + esc(url) + "\">" + esc(url) + "</a></body></html>");
    }

    static StandInServer.Resp png(String name) {
        int h = name.hashCode();
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x40 + (h & 0x7f), 0x40 + ((h >> 8) & 0x7f), 0x40 + ((h >> 16) & 0x7f)));
        g.fillRect(0, 0, 120, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (Exception ignored) {
        }
        return StandInServer.Resp.bytes(200, "image/png", out.toByteArray(), "png " + out.size() + "b");
    }

    /** The current version's package: a small generated file (only the current version is served). */
    static StandInServer.Resp apk(String version) {
        byte[] b = new byte[256 * 1024];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 31 + version.hashCode());
        return StandInServer.Resp.bytes(200, "application/vnd.android.package-archive", b, "apk " + b.length + "b");
    }

    // ---- video platform ----

    static StandInServer.Resp kwaiPayPage(Store s) {
        StandInServer.Resp resp = StandInServer.Resp.html(page("快币充值", "<p>快币充值</p>"));
        resp.headers.put("Set-Cookie", "did=web_" + Long.toHexString(s.random.nextLong() & Long.MAX_VALUE) + "; path=/");
        resp.log = "html +cookie";
        return resp;
    }

    static StandInServer.Resp kwaiUserInfo(Store s, StandInServer.Req r) {
        String cookie = r.headers.containsKey("cookie") ? r.headers.get("cookie") : "";
        if (!cookie.contains("did=web_")) return StandInServer.json(object("result", 2));
        String id = "";
        try {
            JsonObject o = new JsonParser().parse(r.body).getAsJsonObject();
            id = o.has("id") ? o.get("id").getAsString() : "";
        } catch (Exception e) {
            return StandInServer.json(object("result", 999));
        }
        Store.Video v = s.lookupVideo(id);
        if (v == null) return StandInServer.json(object("result", 1121));
        return StandInServer.json(object("result", 1, "userId", v.userId));
    }

    static StandInServer.Resp gifshowProfile(Store s, String id) {
        Store.Video v = s.lookupVideo(id);
        if (v == null) return StandInServer.Resp.html(page("筷抙", "<p>用户不存在</p>"));
        return StandInServer.Resp.html(page(esc(v.name) + "的快手主页", "<div class=\"profile\"><a data-role=\"open-app\" data-scheme-url=\"kwai://profile/"
                + v.userId + "\" data-position=\"top-user\">" + esc(v.name) + "</a><p>筷抙号：" + esc(v.number) + "</p><p>作品 " + v.works.size() + "</p></div>"));
    }
}
