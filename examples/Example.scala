import scala.annotation.effects._

object Example {
  def fakePrint(s: String): Unit = ()
  def readM(): Int = 42

  // SimpleSEIO
  def greet(): Unit @simpleSEOutput = fakePrint("hello")
  def ask(): String @simpleSEInput = scala.Predef.readLine()
  def quiet(): Unit @simpleSENoIO = greet() // too small: greet has output

  // SimpleTPIO
  def name(): String @simpleTPInput[String] = scala.Predef.readLine()
  def number(): Int @simpleTPInput[String] = readM() // too small: readM is input of Int

  // MyIO
  def chat(): Int @myIo[String $myIo Int] = { println("hi"); scala.Predef.readInt() }
  def count(): Int @input[Int] = scala.Predef.readInt()
  def say(): Unit @mySub[Any, Any, Any] = println("hi") // too small: output is not below mySub
}
