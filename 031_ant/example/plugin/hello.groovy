def props = new Properties()
new File(args[0]).withInputStream { props.load(it) }
println "Hello, ${props.who}!"
