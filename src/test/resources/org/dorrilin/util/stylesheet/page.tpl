<?org.dorrilin.util.stylesheet.TPL ?>
Customer: <%=order/customer%><%* not written *%>
<%?order/vip%>VIP<%:order/vip%>regular<%/?order/vip%>
<%+order/item%><%++%>. <%=name%> x<%=qty%>
<%/+order/item%><%!order/ship%><%^order/ship=air%>by air<%^order/ship=sea%>by sea<%^order/ship%>unknown<%/!order/ship%>
<%title=Mr%><%hidden=@Mr%>
<form><%=order/id%></form>
<%INCLUDE foot.tpl%>
<%INCLUDE missing.tpl;foot.tpl%>
