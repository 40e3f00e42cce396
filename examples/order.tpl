<?org.dorrilin.util.stylesheet.TPL ?>
Order <%=order/id%> for <%=order/customer%>, due <%=order/due%>:
<%+order/item%>  <%++%>. <%=name%>
<%/+order/item%>
